/*
 * Runs each scenario through a Session built from a named script, then drives the emulated screen
 * with key presses, touches and menu picks and waits for the client frame the script expects or
 * for a visible effect on MScreen, MGlobal or the ini file. The field s holds the running test's
 * session so that the @After method can close its server even after a failed assertion. The
 * helpers ini, field and currentLink read files and private fields, wrapping checked exceptions
 * where a lambda needs it. stroke feeds raw down, move and up events to a view's root so gesture
 * handling sees a real finger.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Server commands of categories 1 and 125, each from a stand-in script in a private session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class DialogCommandsTest {
    /**
     * Left null only when the Session constructor throws, which is why closeServer checks it
     * before closing.
     */
    private Session s;

    @After
    public void closeServer() { if (s != null) s.server.close(); }

    /**
     * Reads the whole file as UTF-8, for MGlobal.INIFILE and for files the client writes; a
     * missing file throws and so fails the test.
     */
    private static String ini(String file) throws Exception { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }

    /**
     * getDeclaredField looks only in the runtime class of o, not its superclasses, so the named
     * field must be declared there; setAccessible lets private fields such as m_MBrowser be read.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void openPassOpenModuloAndClosePassOnTheRecoveredSession() throws Exception {
        // The extra arguments go to Session with the script name; the ini is checked only after
        // the frame carrying SID:T1 has been seen.
        s = new Session("passes", "--sessions", "T1 SI!");
        s.frame("C> 2 49 | 0A 53 49 44 3A 54 31"); // SID:T1, the recovered session
        assertTrue(ini(MGlobal.INIFILE).contains("[Sessione_T1]"));
        // Each key press lets the script go on; the until that follows is needed because the
        // window appears later, not within key().
        s.host.key("A");
        MCanvas c = MScreen.getCanvas();
        s.until(() -> c.getWindow(1) != null && c.getWindow(1).isVisible());
        // Joins the three globals into one string so a single assertion checks all of them, e.g.
        // 7, 2 and 1 give "721".
        assertEquals("721", "" + MGlobal.identita + MGlobal.identita_specialistica + MGlobal.identita_demo);
        assertEquals(0, c.getWindow(0).characters[1][2]); // window 0 cleared
        s.host.key("B");
        s.until(() -> !c.getWindow(1).isVisible()); // ESC_OPENMODULO
        // ini() throws checked exceptions, which a BooleanSupplier cannot, so they are wrapped in
        // RuntimeException.
        s.until(() -> {
            try { return !ini(MGlobal.INIFILE).contains("Sessione_T1"); } catch (Exception e) { throw new RuntimeException(e); }
        }); // ESC_CLOSEPASS
    }

    @Test
    public void helpBrowserAsksForLinkedPagesAndInformation() throws Exception {
        s = new Session("help");
        MCanvas c = MScreen.getCanvas();
        // The browser shows asynchronously, so its private m_MBrowser is read only after it is
        // visible.
        s.until(c::isBrowserVisible);
        View pane = ((MBrowser) field(c, "m_MBrowser")).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // x is the pixel start of column 1 from MScreen.column and y is 6 pixels; only ACTION_DOWN
        // is sent, and the frame awaited next is the client's request for that link.
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, MScreen.column[1], 6, 0)); // on the link
        s.frame("C> 12 10 | 1B 68 63 6C 69 65 6E 74 69 00"); // ESC 'h' "clienti"
        // Waits until the browser's private currentLink has become the requested page.
        s.until(() -> "clienti".equals(currentLink(c))); // its page shown
        s.host.touch(c, true); // a long press on the screen: its context menu
        s.host.step("context Informazioni su");
        s.frame("C> 12 10 | 1B 69 63 6C 69 65 6E 74 69 00"); // ESC 'i' "clienti"
        // Checked right after the information frame: that request has closed the browser.
        assertFalse(c.isBrowserVisible());
        s.host.key("A");
        s.frame("C> 12 1 | 61"); // back to the session
    }

    /**
     * Two reflective reads, browser then its currentLink; checked exceptions are wrapped so this
     * fits inside an until lambda.
     */
    private static String currentLink(MCanvas c) {
        try { return (String) field(field(c, "m_MBrowser"), "currentLink"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void internalMessageIsAcknowledgedAndYesNoAnswered() throws Exception {
        s = new Session("messages");
        s.shows("Archivio aggiornato");
        s.host.step("button Ok");
        // Each reply is awaited right after its button, so a wrong byte shows which button sent
        // it.
        s.frame("C> 12 2 | C9 0A");
        s.shows("Confermi la stampa?");
        s.host.step("button Sì");
        s.frame("C> 1 2 | 01 0A");
    }

    @Test
    public void systemCommandRunsInTheDeviceShell() throws Exception {
        // The link is made on the host's real filesystem and stays there, so later runs find
        // /system/bin/sh and skip the creation.
        Path sh = Paths.get("/system/bin/sh"); // the device's shell: where the host lacks it, the host's own
        if (!Files.exists(sh)) {
            Files.createDirectories(sh.getParent());
            Files.createSymbolicLink(sh, Paths.get("/bin/sh"));
        }
        s = new Session("system");
        s.frame("C> 127 1 | 01");
        // The output is read through convertName, the same name mapping the client uses, and must
        // be exactly "fatto\n".
        assertEquals("fatto\n", ini(MFileHandler.getInstance().convertName("system.txt")));
    }

    @Test
    public void clipboardIniTerminalKeyboardAndInputField() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        // Written before the Session starts so the client finds these keys when it reads the ini;
        // the whole file is replaced.
        Files.write(new File(dir, "mobiledesk.ini").toPath(), "[MxDesk]\nIME=1\nIME_ON_START_INPUTCAMPO=1\n".getBytes(StandardCharsets.UTF_8));
        s = new Session("replies");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The script sets the clipboard; the text is checked only once it is non-null.
        s.until(() -> clipboard.getText() != null);
        assertEquals("Caffè € 2", clipboard.getText().toString());
        clipboard.setText("Città €");
        s.host.key("A");
        s.frame("C> 127 8 | 43 69 74 74 E0 20 80 00"); // the clipboard in the code page
        s.frame("C> 127 4 | 31 32 37 00"); // Address, 3 characters
        s.frame("C> 127 1 | 00"); // written
        assertTrue(ini(MFileHandler.getInstance().convertName("~prova.ini")).contains("[Prova]\nChiave=Valore"));
        s.frame("C> 12 1 | C9"); // keyboard reset
        // Two identical one-byte replies are expected, the written confirmation and the terminal
        // type, so their count is checked rather than their order.
        assertEquals(2, s.server.lines().stream().filter(l -> l.startsWith("C> 127 1 | 00")).count()); // terminal type 1 too
        s.until(() -> shadowOf((InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // onCreateInputConnection fills info; masking with TYPE_MASK_CLASS keeps only the class,
        // which must be numeric.
        EditorInfo info = new EditorInfo();
        MScreen.getCanvas().onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void themeChangeRedrawsTheScreenInTheThemeColours() throws Exception {
        s = new Session("theme");
        // Captured before the change so the wait compares against the old colour instead of a
        // fixed value.
        int light = MColor.CLR_CNORM_S[MCommonDefine.INDICEFIN_BASE].getRGB();
        MConfigurationFile.putIniString(MGlobal.INIFILE, "Layout", "GUIType", "" + MDisplay.GUI_NEW_DARK); // chosen in the settings
        s.host.key("A");
        s.until(() -> MColor.CLR_CNORM_S[MCommonDefine.INDICEFIN_BASE].getRGB() != light);
        // The loaded theme name is the failure message, so a wrong theme shows which one loaded.
        assertTrue(MTheme.getThemeNameLoaded(), MTheme.getThemeNameLoaded().contains("scuro"));
    }

    @Test
    public void imagePreviewZoomsPansOffersItsMenuAndSendsItsBounds() throws Exception {
        s = new Session("preview");
        // A 40 by 30 PNG, so the preview's reported bitmap width is 40 and its information dialog
        // shows 40 x 30.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        String file = MFileHandler.getInstance().convertName("~foto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        s.host.key("A"); // "apri" and "invia"
        s.shows("Foto");
        MImagePreview preview = (MImagePreview) field(MScreen.getCanvas(), "m_MImagePreview");
        View title = s.host.find("Foto", View.class);
        assertEquals(40, preview.getBitmapWidth());
        // Width before any zoom, the baseline for the double-tap check.
        int width = preview.getRealWidth();
        stroke(title, 0, 0);
        stroke(title, 0, 0); // a double tap: double zoom
        assertEquals(2 * width, preview.getRealWidth());
        int left = preview.getPaddingLeft();
        stroke(title, -MGlobal.buttonWidth * 3, 3); // a drag: to the other corner
        assertNotEquals(left, preview.getPaddingLeft());
        // Each item needs its own long press, since choosing one closes the context menu.
        for (String item : new String[] {"Apri con", "Adatta alla pagina", "Informazioni"}) {
            s.host.touch(title, true);
            s.host.step("context " + item);
        }
        assertTrue(preview.getPaddingLeft() == 0 && preview.getRealWidth() > 2 * width); // fitted to the page
        assertTrue(s.host.screenTexts().toString().contains("Dimensione immagine: 40 x 30"));
        s.host.step("button Ok");
        java.util.List<Intent> seen = new java.util.ArrayList<>();
        // The non-short-circuit | makes addAll run on every poll, so Intents taken from the host
        // are never dropped.
        s.until(() -> seen.addAll(s.host.takeIntents()) | !seen.isEmpty()); // "Apri con" opens it in a thread
        assertEquals(Intent.ACTION_VIEW + " image/png", seen.get(0).getAction() + " " + seen.get(0).getType());
        s.host.key("B"); // "chiudi"
        s.frame("C> 127 7 | 30 20 30 20 30 20 30"); // "0 0 0 0": the server's cells, unchanged
        assertFalse(preview.isVisible());
    }

    /** A finger on the middle of the view, moved dx in `moves` steps, 50 ms each: with none, a quick tap (two make a double tap). */
    private void stroke(View v, float dx, int moves) {
        // getLocationInWindow gives window coordinates, which events entering at the view root
        // use; with moves 3 and dx -300 the loop sends DOWN at the centre, MOVEs at -75, -150 and
        // -225, and UP at -300, while moves 0 sends only DOWN and UP.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0] + v.getWidth() / 2f + dx * i / (moves + 1), at[1] + v.getHeight() / 2f, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Entering at the root lets every view on the path, parents included, see the event;
            // idle after each lets the looper handle it before the next.
            v.getViewRootImpl().dispatchInputEvent(e);
            s.host.idle();
        }
    }

    @Test
    public void gridSizeQueryVisibleGridAndProgressBars() throws Exception {
        s = new Session("progress");
        s.frame("C> 126 6 | 01 00 00 00 01 00"); // the grid size (125/52) of every s9 session
        assertEquals("25 80", MScreen.MAX_ROWS + " " + MScreen.MAX_COLUMNS);
        s.frame("C> 127 2 | 11 00"); // "Stampa registri" + 2 columns
        MCanvas.Dimension grid = MScreen.getCanvas().getGridDimensionVisibleOnScreen();
        // %02X writes each size as two uppercase hex digits, e.g. 25 gives "19", so the reply sent
        // matches whatever grid this screen shows.
        s.frame(String.format("C> 126 9 | 02 00 00 00 07 01 %02X %02X", grid.height, grid.width));
        s.frame("C> 127 2 | 01 01"); // progress bar 1
        // Waits for the transfer dialog to reach 50 before looking for the text.
        s.until(() -> MGlobal.currentDialog instanceof MFileTransferDialog && ((MFileTransferDialog) MGlobal.currentDialog).getProgress() == 50);
        s.shows("Elaborazione");
        // The text must then leave the screen when the bar closes.
        s.until(() -> !s.host.screenTexts().toString().contains("Elaborazione"));
    }
}
