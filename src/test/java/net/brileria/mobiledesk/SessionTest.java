package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A private-server session against the stand-in: one test per job, from the Activity and user steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SessionTest {
    private StandIn s;
    private Host host;
    private String more = ""; // script lines played after those of session.script

    private String screen() { return String.join(" || ", host.screenTexts()); }

    /** Runs the looper (and the network) until the condition holds, up to ms. */
    private boolean until(long ms, BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; host.waitMs(20)) if (c.getAsBoolean()) return true;
        return c.getAsBoolean();
    }

    /** The stand-in (OS user u/p, application user mario/rossi unless options say otherwise) and, from the start, Connetti on the local login form. */
    private void login(String... options) throws Exception {
        String[] all = new String[options.length + 8];
        System.arraycopy(new String[] {"--user", "u", "--password", "p", "--appuser", "mario", "--apppassword", "rossi"}, 0, all, 0, 8);
        System.arraycopy(options, 0, all, 8, options.length); // a later option wins
        s = new StandIn(new String(Files.readAllBytes(Paths.get("src/test/resources/scripts/session.script")), StandardCharsets.UTF_8) + more, all);
        host = Host.start();
        for (String step : new String[] {"tap Live", "type Indirizzo = 127.0.0.1", "type Porta = " + s.port, "tap Conferma", "type Utente = mario",
                "type Password = rossi", "type Utente sistema operativo = u", "type Password sistema operativo = p", "tap Connetti"})
            host.step(step);
    }

    /** A logged-in session showing the script's window 0. */
    private void session(String... options) throws Exception {
        login(options);
        assertTrue(until(20000, () -> MScreen.getLayout().getVisibility() == View.VISIBLE));
    }

    /** Under Robolectric the app's threads outlive its ended process: lets the session's thread run to its end (or to a wait nobody answers). */
    @After
    public void end() throws Exception {
        if (s != null) s.close();
        MParser p = host == null ? null : MGlobal.m_Parser;
        for (long end = System.currentTimeMillis() + 10000; p != null && p.isAlive() && System.currentTimeMillis() < end; host.waitMs(20))
            if (p.getState() == Thread.State.WAITING && shadowOf(Looper.getMainLooper()).isIdle()) break;
    }

    private static String row(int r) { return new String(MGlobal.m_Canvas.getWindow(0).characters[r]); }

    private void endsWithAlert(String shown, String... options) throws Exception {
        login(options);
        assertTrue(until(20000, () -> screen().contains(shown)));
        assertFalse(host.ended());
        host.step("button Ok");
        assertTrue(host.ended());
    }

    /** Fingers on the canvas at (x, y) pairs in its own pixels, handed to its window as the system does. */
    private void fingers(int action, float... xy) {
        MCanvas c = MGlobal.m_Canvas;
        int[] at = new int[2];
        c.getLocationInWindow(at);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = at[0] + xy[2 * i];
            pc[i].y = at[1] + xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        c.getRootView().getViewRootImpl().dispatchInputEvent(MotionEvent.obtain(t, t, action, n, p, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        host.idle();
    }

    @Test
    public void privateSessionLogsInAndShowsTheWindowTheServerWrote() throws Exception {
        login();
        assertTrue(screen().contains("Connessione | Indirizzo: 127.0.0.1 Porta: " + s.port)); // the wait dialog
        assertNotNull(s.waitFor("login accepted", 20000));
        assertEquals(View.INVISIBLE, MScreen.getLayout().getVisibility()); // until the end of update (the script sleeps first)
        assertTrue(until(20000, () -> MScreen.getLayout().getVisibility() == View.VISIBLE));
        assertFalse(screen().contains("Connessione"));
        assertEquals(2, row(1).indexOf("Prova di sessione"));
        assertEquals(4, row(3).indexOf("Riga due"));
        assertTrue(new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("mobiledesk.ini").toPath())).contains("Login=u"));
    }

    @Test
    public void unrecognisedGreetingEndsTheSession() throws Exception {
        endsWithAlert("Connessione ad un server non riconosciuto", "--greeting", "SSH-2.0-OpenSSH_9.6");
    }

    @Test
    public void refusedLoginEndsTheSession() throws Exception {
        endsWithAlert("Login sistema operativo | Utente o password errati", "--password", "other");
    }

    @Test
    public void versionNoticeEndsTheSession() throws Exception {
        endsWithAlert("Notifica versioni | Aggiornare il client", "--notice", "Aggiornare il client");
    }

    @Test
    public void keysAndTapsReachTheServerAsTheirBytes() throws Exception {
        session();
        for (String step : new String[] {"type a", "key Enter", "key F1", "key Ctrl+C"}) host.step(step);
        MCanvas c = MGlobal.m_Canvas; // a tap on row 4, column 5 (1-based)
        float x = c.getOriginX() + 4.5f * MScreen.getCellWidth(), y = c.getOriginY() + 3.5f * MScreen.getCellHeightWithLeading();
        fingers(MotionEvent.ACTION_DOWN, x, y);
        fingers(MotionEvent.ACTION_UP, x, y);
        host.idle(500); // past the double-tap timeout: a single tap
        for (String frame : new String[] {"C> 12 1 | 61 | a", "C> 12 3 | 1B 6B 01 |", "C> 12 3 | 1B 6B 65 |", "C> 12 1 | 03 |", "C> 12 7 | 1B 6D 73 34 20 35 00 |"})
            assertNotNull(frame + " in " + s.lines(), s.waitFor(frame, 5000));
    }

    @Test
    public void volumeKeysAndPinchZoomTheFontAndRefitTheGrid() throws Exception {
        session();
        int size = MFont.fontSize, width = MScreen.getCellWidth(), columns = MScreen.getMaxColumnsInScreen();
        host.step("key VolumeUp");
        assertEquals(size + 1, MFont.fontSize);
        assertTrue(MScreen.getCellWidth() > width && MScreen.getMaxColumnsInScreen() < columns);
        host.step("key VolumeDown");
        assertEquals(size, MFont.fontSize);
        assertEquals(width, MScreen.getCellWidth());
        fingers(MotionEvent.ACTION_DOWN, 300, 300); // two fingers spread apart
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300, 400, 400);
        for (int d = 120; d <= 300; d += 60) fingers(MotionEvent.ACTION_MOVE, 300 - d, 300 - d, 400 + d, 400 + d);
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 700, 700);
        fingers(MotionEvent.ACTION_UP, 0, 0);
        assertTrue(MFont.fontSize + " after " + size, MFont.fontSize > size + 1);
        assertTrue(MScreen.getCellWidth() > width && MScreen.getMaxColumnsInScreen() < columns);
    }

    @Test
    public void deviceInfoAnswersProductIdWithTheScreenSize() throws Exception {
        session();
        String info = s.waitFor("C> 127 6", 1000); // the long reply to ESC_IDPRODOTTO
        View content = ((MobileDeskActivity) host.activity).getContentView(true);
        android.util.DisplayMetrics dm = host.activity.getResources().getDisplayMetrics();
        assertTrue(info, info.contains("| .RFIB          . A.      1300. Linux.      1000. ") && info.contains(".Android 15 ("));
        assertTrue(info, info.endsWith(String.format(".%05d%05d%05d%05d", dm.widthPixels, dm.heightPixels, content.getWidth(), content.getHeight())));
    }

    @Test
    public void aServerGoneInsideAStringEndsTheSession() throws Exception {
        more = "1 25 \"Continuare?\"\nclose\n"; // ESC_MEX_SI_NO without the 01 that ends its text
        login();
        assertTrue(until(20000, host::ended));
    }

    /** The ping timer is a java.util.Timer on real time: this test takes about 60 s. */
    @Test
    public void answeredPingsKeepTheSessionAndASilentServerEndsIt() throws Exception {
        session("--pongs", "1");
        assertTrue(until(50000, () -> s.lines().stream().filter(l -> l.startsWith("C> 2 2 | 02 61")).count() == 3)); // pings at 15, 30 and 45 s
        assertNotNull(s.waitFor("ping not answered", 0));
        assertFalse(host.ended()); // the first pong reset the count: the 45 s tick pinged again
        assertTrue(until(20000, host::ended)); // the 60 s tick: two pings unanswered
    }
}
