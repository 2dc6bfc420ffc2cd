/*
 * Each test writes its input files into the app's files directory or external storage, starts a
 * new Session process whose StandIn server plays open.script followed by the test's own script,
 * and waits until window 0 shows 'F' at row 1, column 2 with a single window. Answers are then
 * read back from the server's log: replies turns each "C> 127" line's hex payload into a string of
 * one char per byte, skipping the first such frame. started gathers the Intents the client hands
 * to the system in the order they were started, and transfer finds a shown file-transfer dialog by
 * its message. open sets server and host, which every other helper uses, so it must come first.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProgressDialog;

/** File commands (category 4) and the device's camera, gallery and storage, each in a private session from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FileCommandsTest {
    /**
     * Set by open; close() checks for null so a test that fails before open still ends cleanly.
     */
    private StandIn server;
    private Host host;

    /**
     * Resolved against getFilesDir, so file("") is that directory itself, used for its listing and
     * canonical path.
     */
    private static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    private static String path(String name) { return file(name).getAbsolutePath(); }

    /** Opens a private session from the start (Session.connect) on the stand-in playing open.script, then the job's script (text). */
    private void open(String script) throws Exception {
        Session.newProcess();
        // The two scripts are joined into one text, so the job's part plays only after the opening
        // exchange.
        server = new StandIn(Session.read("open") + script);
        host = Session.connect(server);
        // The null checks keep the condition from throwing while the canvas or window is not
        // built; 'F' at [1][2] and a single window mark the end of the opening script.
        until(() -> MScreen.getCanvas() != null && MScreen.getCanvas().getWindow(0) != null
                && MScreen.getCanvas().getWindow(0).characters[1][2] == 'F' && host.windows().size() == 1);
    }

    @After
    public void close() { if (server != null) server.close(); }

    /** Runs the main looper until the condition holds (up to 20 s). */
    private void until(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms; after 20 s the failure message shows both the screen and the whole
        // server log.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); host.waitMs(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + host.screenTexts() + "; server: " + server.lines());
    }

    /** The first n replies (type 127 frames after the client info), each payload byte as one char (ISO-8859-1). */
    private List<String> replies(int n) throws Exception {
        // out is cleared on each poll and refilled from all of server.lines(), so no line is
        // counted twice.
        List<String> out = new ArrayList<>();
        until(() -> {
            out.clear();
            for (String l : server.lines())
                if (l.startsWith("C> 127 ")) {
                    // The split keeps trailing empty parts (-1); the part after " | " with spaces
                    // removed is decoded in pairs, e.g. "C> 127 2 | 01 0A" gives "010A", bytes 1
                    // and 10, then "\1\n".
                    String hex = l.split(" \\| ", -1)[1].replace(" ", "");
                    byte[] b = new byte[hex.length() / 2];
                    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    out.add(new String(b, StandardCharsets.ISO_8859_1));
                }
            // More than n because element 0 is dropped: replies(4) waits for five frames and
            // returns elements 1 to 4.
            return out.size() > n;
        });
        return out.subList(1, n + 1);
    }

    /** The Intents handed to the system, in order; the n-th (0 first), waiting for it. */
    private final List<Intent> started = new ArrayList<>();

    /**
     * takeIntents lists the latest first, so it is reversed to starting order; the | operator
     * always runs addAll. started persists across calls, so n counts from the first Intent of the
     * test.
     */
    private Intent started(int n) throws Exception {
        until(() -> {
            List<Intent> latestFirst = host.takeIntents();
            Collections.reverse(latestFirst);
            return started.addAll(latestFirst) | started.size() > n;
        });
        return started.get(n);
    }

    /** What an app reading the URI gets, a byte a char. */
    private static String content(Uri uri) throws Exception {
        // Goes through the content resolver as a receiving app would; ISO-8859-1 maps each byte to
        // one char, so getBytes(ISO_8859_1) gives the bytes back.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) out.write(b);
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The file-transfer dialog shown with the message, or null. */
    private static MFileTransferDialog transfer(String message) {
        // The message comes from the ProgressDialog shadow; String.valueOf turns a null message
        // into "null" rather than throwing. The first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MFileTransferDialog && message.equals(String.valueOf(((ShadowProgressDialog) Shadow.extract(d)).getMessage())))
                return (MFileTransferDialog) d;
        return null;
    }

    /** s and NULs up to n chars. */
    private static String pad(String s, int n) { return s + new String(new char[n - s.length()]); }

    @Test
    public void directoryAndFileCommandsWorkOnTheFilesDir() throws Exception {
        // Written before open, so the script's commands find the file from the start.
        Files.write(file("dati.txt").toPath(), "ABC".getBytes(StandardCharsets.US_ASCII));
        open(Session.read("files"));
        String dir = path("s10d");
        // Checked in three parts: the reply at index 12 only by its length and its last four
        // bytes.
        List<String> r = replies(23);
        assertEquals(Arrays.asList("\0", "\1", "Errore nella creazione della directory " + dir + "\0", "\1", "\1", "\1", "\1", "\0",
                "\0", "\\..\0", "lungo_no\0", ""), r.subList(0, 12));
        assertEquals(16, r.get(12).length());
        assertTrue(r.get(12).endsWith("\0\0\0\3"));
        assertEquals(Arrays.asList("", "\1", "Impossibile accedere in lettura al file " + path("nessuno.txt") + "\0",
                "\1" + file("").getCanonicalPath() + "\0", "\1", "\1", "\0", "Errore nella cancellazione della directory " + dir + "\0",
                "\1", "Errore nella cancellazione del file nessuno.txt\0"), r.subList(13, 23));
        assertFalse(file("s10d").exists());
        List<String> files = new ArrayList<>();
        // The expected listing is taken from the filesystem now, names ending in NUL like the
        // replies, and compared as sets because listFiles has no fixed order.
        for (File f : file("").listFiles()) if (f.isFile()) files.add(f.getName() + "\0");
        // Three more replies, then one per file, then a final empty one.
        r = replies(27 + files.size());
        assertEquals(Arrays.asList("\1", "\1", "\0"), r.subList(23, 26));
        assertTrue(file("manuale/html/guida.htm").isFile());
        assertEquals(new HashSet<>(files), new HashSet<>(r.subList(26, 26 + files.size())));
        assertEquals("", r.get(26 + files.size()));
    }

    @Test
    public void checksumsOfAFileAndOfADirectory() throws Exception {
        Files.write(file("dati.txt").toPath(), "ABC".getBytes(StandardCharsets.US_ASCII));
        file("s10c").mkdir();
        Files.write(file("s10c/uno.txt").toPath(), "ABC".getBytes(StandardCharsets.US_ASCII));
        open(Session.read("checksum"));
        assertEquals(Arrays.asList("\1", "\0", "\0", "\0", "uno.txt\0\0\0\0\3\0\0\0\u00cc", "", "\0", ""), replies(8));
    }

    @Test
    public void downloadWritesTheFileBehindItsDialog() throws Exception {
        open(Session.read("download"));
        File got = new File(MFileHandler.getPrivateTempDir(), "scaricato.bin");
        // Waits for all 40000 bytes and for the dialog to exist and be dismissed.
        until(() -> got.length() == 40000 && transfer("Trasferimento file sul client") != null && !transfer("Trasferimento file sul client").isShowing());
        // Arrays.fill excludes its end index, so bytes 4 to 19999 are 'A' and 20000 to 39998 are
        // 'B'; byte 0 stays 0 and four single bytes are set below.
        byte[] want = new byte[40000];
        Arrays.fill(want, 4, 20000, (byte) 'A');
        Arrays.fill(want, 20000, 39999, (byte) 'B');
        want[1] = (byte) 255; want[2] = 27; want[3] = 1; want[39999] = 10;
        assertArrayEquals(want, Files.readAllBytes(got.toPath()));
        // The dialog's progress counts bytes, so it ends at the file length.
        assertEquals(40000, transfer("Trasferimento file sul client").getProgress());
        assertEquals("\0", replies(1).get(0));
    }

    @Test
    public void uploadSendsTheFileIn5KbFrames() throws Exception {
        byte[] data = new byte[12000];
        // A fixed seed gives the same data every run.
        new Random(10).nextBytes(data);
        Files.write(file("su.bin").toPath(), data);
        open(Session.read("upload"));
        List<String> r = replies(6);
        assertEquals("\0\0\0\u002e\u00e0", r.get(0)); // 12000
        // 12000 splits as 5120 + 5120 + 1760, then an empty frame ends the upload.
        assertEquals(Arrays.asList(5120, 5120, 1760, 0), Arrays.asList(r.get(1).length(), r.get(2).length(), r.get(3).length(), r.get(4).length()));
        // Joined in order, the three payloads give back the file's bytes.
        assertArrayEquals(data, (r.get(1) + r.get(2) + r.get(3)).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Impossibile accedere al file nessuno.bin\0", r.get(5));
        until(() -> transfer("Trasferimento file sul server") != null && !transfer("Trasferimento file sul server").isShowing());
        assertEquals(12000, transfer("Trasferimento file sul server").getMax());
    }

    @Test
    public void exeFileOpensFilesAndUrisInTheirApps() throws Exception {
        // Three types: a PDF header, XML carrying an xml-stylesheet instruction, and a file
        // beginning with PK.
        Files.write(file("doc.pdf").toPath(), "%PDF-1.4 s10".getBytes(StandardCharsets.US_ASCII));
        Files.write(file("fattura.xml").toPath(), "<?xml version=\"1.0\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"f.xsl\"?>\n<f/>\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(file("archivio.zip").toPath(), new byte[] {'P', 'K', 5, 6});
        open(Session.read("exe"));
        // the device's apps: a viewer of PDF and XHTML files, a browser, the system's chooser; no other type opens
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        ComponentName viewer = new ComponentName("org.example.viewer", "Viewer"), chooser = new ComponentName("android", "Chooser");
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW, "application/pdf"), web = new IntentFilter(Intent.ACTION_VIEW), choose = new IntentFilter(Intent.ACTION_CHOOSER);
        files.addDataType("application/xhtml+xml");
        web.addDataScheme("https");
        // CATEGORY_DEFAULT is added because implicit Intents resolve only to filters that have it;
        // the chooser filter goes on the chooser component, the others on the viewer.
        for (IntentFilter f : Arrays.asList(files, web, choose)) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addActivityIfNotPresent(f == choose ? chooser : viewer);
            pm.addIntentFilterForActivity(f == choose ? chooser : viewer, f);
        }
        // With this on, starting an Intent that nothing resolves throws ActivityNotFoundException
        // as a device would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.step("key A");
        // One zero byte per command, all four answered.
        assertEquals(Arrays.asList("\0", "\0", "\0", "\0"), replies(4));
        List<Intent> seen = Arrays.asList(started(0), started(1), started(2), started(3));
        assertEquals(Intent.ACTION_VIEW + " application/pdf %PDF-1.4 s10", seen.get(0).getAction() + " " + seen.get(0).getType() + " " + content(seen.get(0).getData()));
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/doc?id=1", seen.get(1).getAction() + " " + seen.get(1).getDataString());
        // A chooser wraps its target in EXTRA_INTENT; type and content are checked on that target.
        Intent open = seen.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " Apri file con */* PK", seen.get(2).getAction() + " " + seen.get(2).getStringExtra(Intent.EXTRA_TITLE) + " " + open.getType() + " " + content(open.getData()).substring(0, 2));
        assertEquals(Intent.ACTION_VIEW + " application/xhtml+xml", seen.get(3).getAction() + " " + seen.get(3).getType());
        assertTrue(content(seen.get(3).getData()).contains("xml-stylesheet"));
        // Each Intent that hands over a file's content must grant read permission on its URI.
        for (Intent i : Arrays.asList(seen.get(0), open, seen.get(3))) assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void cameraGalleryAndStorageHandTheirFileToTheServer() throws Exception {
        byte[] picture = "picture of the launcher".getBytes(StandardCharsets.US_ASCII);
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "s10.jpg");
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "s10.pdf");
        // Both files get the same bytes, so only their paths tell them apart in the replies.
        for (File f : new File[] {gallery, stored}) { f.getParentFile().mkdirs(); Files.write(f.toPath(), picture); }
        // the media store of the device: the file of each of its items
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Ignores the URI and arguments and returns one row whose DATA column is the gallery
            // file's path, so any media URI resolves to it.
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
                c.addRow(new Object[] {gallery.getPath()});
                return c;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        open(Session.read("acquire"));
        // Three menu entries, each a one-byte index then its label padded with NULs to 50 chars,
        // e.g. "Fotocamera" plus 40 NULs.
        assertEquals("\3\1" + pad("Fotocamera", 50) + "\2" + pad("Galleria", 50) + "\3" + pad("Scheda di memoria", 50), replies(1).get(0));
        host.step("key A");
        Intent camera = started(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes to the URI the client passed in EXTRA_OUTPUT, through the content resolver.
        try (OutputStream out = host.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture); // the camera app writes its picture where it was asked
        }
        // Delivers the result for that Intent to the activity, as the camera app's return would.
        shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The path runs from after the first byte to the first NUL.
        String taken = replies(2).get(1), name = taken.substring(1, taken.indexOf('\0'));
        // The reply is 256 chars; the picture must sit in the canonical private temp dir.
        assertEquals(pad("\2" + new File(MFileHandler.getPrivateTempDir()).getCanonicalPath() + "/" + new File(name).getName(), 256), taken);
        assertArrayEquals(picture, Files.readAllBytes(Paths.get(name)));
        Intent pick = started(1);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        // The URI uses the media authority, so the provider registered above answers its query.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(pad("\1" + gallery.getPath(), 256), replies(3).get(2));
        Intent get = started(2);
        assertEquals(Intent.ACTION_GET_CONTENT + " */*", get.getAction() + " " + get.getType());
        shadowOf(host.activity).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(stored)));
        assertEquals(pad("\1" + stored.getPath(), 256), replies(4).get(3));
        assertEquals(Intent.ACTION_PICK, started(3).getAction());
        // A cancelled pick with no data gives 256 NULs.
        shadowOf(host.activity).receiveResult(started(3), Activity.RESULT_CANCELED, null);
        assertEquals(pad("\0", 256), replies(5).get(4)); // no message
    }

    @Test
    public void inviaFromTheImagePreviewSharesItsPicture() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(dir, "foto.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // EXT in the script is replaced by the storage path, so the script names the file just
        // written.
        open(Session.read("share").replace("EXT", dir.getPath()));
        List<MImagePreview> preview = new ArrayList<>();
        until(() -> {
            // Scans the whole view tree on each poll; repeats may be added, but only the first is
            // used.
            for (View v : Host.views(host.activity.getWindow().getDecorView())) if (v instanceof MImagePreview) preview.add((MImagePreview) v);
            return !preview.isEmpty() && preview.get(0).getImageFilePath() != null;
        });
        // Every ImageView inside the preview gets a long press, which opens the context menu.
        for (View v : Host.views(preview.get(0))) if (v instanceof ImageView) host.touch(v, true); // a long press on the picture
        host.step("context Invia");
        Intent send = started(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " Invia " + Intent.ACTION_SEND + " image/png", started(0).getAction() + " "
                + started(0).getStringExtra(Intent.EXTRA_TITLE) + " " + send.getAction() + " " + send.getType());
        // The shared file travels as EXTRA_STREAM inside the chooser's target Intent.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // since API 24 the system hands no file: URI to another app
        // Bytes read through that URI must equal the PNG on disk.
        assertArrayEquals(Files.readAllBytes(new File(dir, "foto.png").toPath()), content(stream).getBytes(StandardCharsets.ISO_8859_1));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
