/*
 * Each test opens a session through SessionMenusTest.open under the name "settings" and drives it
 * with Impostazioni menu, button and tap steps. It then checks the effect in up to three places:
 * the ini text re-read from disk, static flags such as MDefine.DEBUG or MScreen.FONT_SIZE_MIN, and
 * what the screen, clipboard, intents or canvas pixels show. The servers behind the sessions are
 * closed once, after the whole class, through SessionMenusTest.closeServers. The last test throws
 * on a bare thread and checks that the crash is logged and the session ends.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Settings ("Impostazioni") and crash handling in a private session against the stand-in, one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SettingsTest {

    /**
     * Runs once after every test of the class, so the servers SessionMenusTest opened stay up
     * between tests and are closed together.
     */
    @AfterClass
    public static void closeServers() { SessionMenusTest.closeServers(); }

    /**
     * Every test calls this first; the name "settings" is passed on to SessionMenusTest.open.
     */
    static Session open() throws Exception { return SessionMenusTest.open("settings"); }

    /**
     * Reads the whole file at each call, so an assertion sees what is on disk right after the
     * preceding step.
     */
    static String read(String file) throws Exception { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }

    /**
     * Assertions test key=value pairs by substring on this text, so they pass whatever section the
     * key sits in.
     */
    static String ini() throws Exception { return read(MGlobal.INIFILE); }

    static String screen(Session s) { return SessionMenusTest.screen(s); }

    /** The colour in the middle of the session canvas as it draws itself. */
    static int pixel() {
        // The canvas draws itself into an off-screen ARGB bitmap of its own size, so the colour
        // does not depend on what the window has composited.
        MCanvas c = MGlobal.m_Canvas;
        Bitmap b = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(b));
        // Integer halves pick the centre: a canvas 822 pixels wide is sampled at x 411.
        return b.getPixel(c.getWidth() / 2, c.getHeight() / 2);
    }

    @Test
    public void logSwitchWritesTheIniAndOffersToTruncateTheLog() throws Exception {
        Session s = open();
        // The log must already hold text; if it were empty, first would be "", which every string
        // contains, and the later assertFalse could not pass.
        String first = read(MGlobal.LOGFILE).split("\n")[0];
        s.host.step("menu Impostazioni > Log");
        // The flag and the ini line are joined in one assert, so the switch must change both the
        // live value and the file.
        assertTrue(MDefine.DEBUG && ini().contains("Log=1"));
        assertTrue(screen(s), screen(s).contains("Eseguire la cancellazione del log?"));
        s.host.step("button Sì");
        // Answering Sì truncates the log, so the line kept before the switch is gone.
        assertFalse(read(MGlobal.LOGFILE).contains(first));
        s.host.step("menu Impostazioni > Log");
        assertTrue(!MDefine.DEBUG && ini().contains("Log=0"));
    }

    @Test
    public void logAndIniAreHandedToATextViewer() throws Exception {
        Session s = open();
        s.host.step("menu Impostazioni > Visualizza log");
        s.host.step("menu Impostazioni > Visualizza ini");
        // Both menu items hand off an intent and none opens a screen, so exactly two are collected
        // here.
        List<Intent> intents = s.host.takeIntents();
        assertEquals(2, intents.size());
        for (Intent in : intents) {
            assertEquals(Intent.ACTION_VIEW + " text/plain", in.getAction() + " " + in.getType());
            // The end of the data URI tells which file was served; any URI not ending in
            // /mobiledesk.log is compared with the ini.
            File file = new File(in.getDataString().endsWith("/mobiledesk.log") ? MGlobal.LOGFILE : MGlobal.INIFILE);
            try (Cursor c = s.host.activity.getContentResolver().query(in.getData(), null, null, null, null)) { // what the viewer is served
                assertTrue(c.moveToFirst());
                // Name and size are joined into one string, so a mismatch reports both values at
                // once.
                assertEquals(file.getName() + " " + file.length(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        // The log and the ini must be served under distinct URIs.
        assertNotEquals(intents.get(0).getData(), intents.get(1).getData());
    }

    @Test
    public void inputSwitchesWriteTheIniAndChangeTheKeyboardConnection() throws Exception {
        Session s = open();
        // A fresh EditorInfo is passed at each call; only with IME=1 does the canvas return its
        // own MCanvasInputConnection.
        assertFalse(MGlobal.m_Canvas.onCreateInputConnection(new EditorInfo()) instanceof MCanvas.MCanvasInputConnection);
        s.host.step("menu Impostazioni > Gestione avanzata input");
        assertTrue(ini().contains("IME=1"));
        assertTrue(MGlobal.m_Canvas.onCreateInputConnection(new EditorInfo()) instanceof MCanvas.MCanvasInputConnection);
        s.host.step("menu Impostazioni > Gestione avanzata input");
        assertTrue(ini().contains("IME=0"));
        assertFalse(MGlobal.m_Canvas.onCreateInputConnection(new EditorInfo()) instanceof MCanvas.MCanvasInputConnection);
        // The first toggle turns the option off, so it starts on.
        s.host.step("menu Impostazioni > Apertura automatica tastiera");
        assertTrue(!MDefine.IME_ON_START_INPUTCAMPO && ini().contains("IME_ON_START_INPUTCAMPO=0"));
        s.host.step("menu Impostazioni > Apertura automatica tastiera");
        assertTrue(MDefine.IME_ON_START_INPUTCAMPO && ini().contains("IME_ON_START_INPUTCAMPO=1"));
    }

    @Test
    public void infoDialogShowsTheSessionAndAdvancedInfoAndCopiesIt() throws Exception {
        Session s = open();
        s.host.step("menu Impostazioni > Informazioni");
        // The port comes from the live server, so the dialog must show the connection actually in
        // use.
        assertTrue(screen(s), screen(s).contains("Versione MobileDesk: 1.3") && screen(s).contains("Connessione: 127.0.0.1:" + s.server.port));
        s.host.step("button Avanzate");
        assertTrue(screen(s), screen(s).contains("Informazioni avanzate | --- Build ---"));
        s.host.step("button Copia");
        // Copia is checked through the system ClipboardManager, where the advanced text must land,
        // starting with its build section.
        String copied = ((ClipboardManager) s.host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(copied, copied.startsWith("--- Build ---") && copied.contains("--- Font ---"));
    }

    @Test
    public void fontDialogSetsTheMinimumSizeManuallyOrAutomatically() throws Exception {
        Session s = open();
        s.host.step("menu Impostazioni > Interfaccia grafica > Font");
        int auto = MScreen.FONT_SIZE_MIN_AUTO;
        CheckBox automatic = null;
        // Takes the last CheckBox found in the top window; with none, automatic stays null and the
        // next line throws.
        for (View v : Host.views(s.host.top())) if (v instanceof CheckBox) automatic = (CheckBox) v;
        assertTrue(automatic.isChecked());
        // Unchecking switches to a manual minimum, and "+" raises it by one: with an automatic
        // value of 8 the minimum becomes 9 and the ini holds FontSizeMin=9.
        s.host.touch(automatic, false);
        s.host.step("button +");
        assertEquals(auto + 1, MScreen.FONT_SIZE_MIN);
        assertTrue(ini().contains("FontSizeMin=" + (auto + 1)));
        assertTrue(screen(s), screen(s).contains("| " + (auto + 1) + " |") && MFont.fontSize >= auto + 1);
        s.host.touch(automatic, false);
        assertEquals(auto, MScreen.FONT_SIZE_MIN);
        // Rechecking restores the automatic value and writes the key with an empty value; the
        // newline makes sure nothing follows the equals sign.
        assertTrue(ini().contains("FontSizeMin=\n"));
    }

    @Test
    public void lookAndFeelAppliesAKindredTypeAtTheNextMenuAndAnotherAtTheNextSession() throws Exception {
        Session s = open();
        // The colour before any change, the baseline for the next checks.
        int light = pixel();
        s.host.step("menu Impostazioni > Interfaccia grafica > Aspetto interfaccia");
        s.host.step("tap Interfaccia 2014 scura");
        assertTrue(ini().contains("GUIType=3"));
        assertTrue(screen(s), screen(s).contains("occorre cambiare menu o anno contabile"));
        s.host.step("button Ok");
        // GUIType=3 is saved at once, but the canvas keeps its old colour until the menu changes.
        assertEquals(light, pixel());
        s.host.step("tap Su"); // the server changes menu (settings.script): the screen is drawn in the dark theme
        // Polls until the redraw after the menu change shows a different centre colour.
        s.until(() -> pixel() != light);
        s.host.step("menu Impostazioni > Interfaccia grafica > Aspetto interfaccia");
        s.host.step("tap Temi");
        s.host.step("tap Classic");
        // A theme of another kind is stored only under the NewSession keys, which take effect at
        // the next session.
        assertTrue(ini().contains("GUITypeNewSession=2") && ini().contains("ThemeNewSession=1"));
        assertTrue(screen(s), screen(s).contains("occorre riavviare l'applicazione"));
    }

    @Test
    public void windowPositionIsSavedAndReportedToTheServer() throws Exception {
        Session s = open();
        s.host.step("menu Impostazioni > Interfaccia grafica > Posizione finestre");
        s.host.step("tap Centrata");
        // The chosen position is stored at once, before the server asks for it.
        assertTrue(ini().contains("WindowOpenPosition=1"));
        s.host.step("tap Su"); // the server asks for the grid and the position (settings.script)
        assertTrue(s.frame("| 01 00 00 00 02 ").split(" \\| ")[1].endsWith(" 01")); // request 2: ..., position 1
    }

    @Test
    public void caretFollowAndGestureKeysAreSwitchedAndSaved() throws Exception {
        Session s = open();
        // Each pass toggles both switches once; after the first pass they read false, so both
        // start on.
        for (String value : new String[] {"0", "1"}) {
            s.host.step("menu Impostazioni > Interfaccia grafica > Segui cursore testuale");
            s.host.step("menu Impostazioni > Interfaccia grafica > Tasti con gesture");
            assertEquals(value.equals("1"), MScreen.CHANGE_ORIGIN_BY_CARET_POSITION);
            assertEquals(value.equals("1"), MScreen.SEND_KEY_BY_GESTURE);
            assertTrue(ini().contains("CHANGE_ORIGIN_BY_CARET=" + value) && ini().contains("SEND_KEY_BY_GESTURE=" + value));
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedAndEndsTheSession() throws Exception {
        Session s = open();
        assertFalse(s.host.ended());
        // Nothing on this thread catches the exception, so it reaches the process's default
        // uncaught-exception handler.
        new Thread(() -> { throw new IllegalStateException("Eccezione di prova"); }).start();
        s.until(s.host::ended);
        assertTrue(read(MGlobal.LOGFILE).contains("java.lang.IllegalStateException: Eccezione di prova"));
        // After the crash the layout's root view is hidden.
        assertEquals(View.INVISIBLE, MScreen.getLayout().getRootView().getVisibility());
    }
}
