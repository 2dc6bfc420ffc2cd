/*
 * Tests the session's menus and button bars against a scripted server. It covers the options menu
 * opened by a long press on the title, the suspension confirmation, the function key menu and bar,
 * and the canvas context menu whose edit items depend on the field under the finger. It also
 * covers bar buttons, including key repeat on a long press. Each test opens a Session through
 * open(), which waits for the script's screen, then checks with sent() the key frame that reaches
 * the server. All StandIn servers stay open until the class ends.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Session menus and button bars on a private session against the stand-in, one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SessionMenusTest {

    /**
     * Every session opened in this class, kept so that their servers can all be closed after the
     * last test.
     */
    static final List<Session> sessions = new ArrayList<>();

    /** The stand-ins end with the class: a session ended earlier would end the app in the next test. */
    @AfterClass
    public static void closeServers() { for (Session s : sessions) s.server.close(); }

    /** A session on open.script and the script, the screen shown (menus.script: input fields on rows 10 and 12, window buttons). */
    static Session open(String script) throws Exception {
        Session s = new Session(script);
        sessions.add(s);
        // A view labelled Opzioni marks the menus script's screen as ready, and an Esc view marks
        // any other script's screen.
        s.until(() -> s.host.look(script.equals("menus") ? "Opzioni" : "Esc", View.class) != null);
        return s;
    }

    /** The key frame (category 12) the stand-in printed for the key name, waiting for it. */
    static String sent(Session s, String key) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte is written as two hex digits and a space, the frame format the server prints;
        // for Invio's bytes 27, 'k', 1 this gives "1B 6B 01 ". The key must be a name that
        // getBytesFromKeyName maps to bytes.
        for (int b : MxKeyboard.getBytesFromKeyName(key)) hex.append(String.format("%02X ", b));
        // Three chars per byte make length/3 the frame length, so 9/3 = 3 gives "C> 12 3 | 1B 6B
        // 01 |"; the closing "|" stops a match on a longer frame that starts with the same bytes.
        return s.frame("C> 12 " + hex.length() / 3 + " | " + hex + "|");
    }

    static String screen(Session s) { return String.join(" || ", s.host.screenTexts()); }

    /** A finger held on the cell (1-based row and column of window 0) of the canvas: a long press. */
    static void longPress(Session s, int row, int column) {
        MCanvas c = MGlobal.m_Canvas;
        int[] at = new int[2];
        c.getLocationInWindow(at);
        // The target is the centre of the cell: the canvas position in the window, plus its
        // origin, plus the 1-based column less one half times the cell width. For column 3 that is
        // 2.5 cell widths, and the row works the same way with the cell height including leading.
        float x = at[0] + c.getOriginX() + (column - .5f) * MScreen.getCellWidth(), y = at[1] + c.getOriginY() + (row - .5f) * MScreen.getCellHeightWithLeading();
        // Both events share one down time, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            c.getViewRootImpl().dispatchInputEvent(e);
            // After DOWN, idling past the long-press timeout plus a 200 ms margin lets the long
            // press fire before UP; after UP, 50 ms lets the menu appear.
            s.host.idle(action == MotionEvent.ACTION_DOWN ? ViewConfiguration.getLongPressTimeout() + 200 : 50);
        }
    }

    @Test
    public void titleLongPressOpensTheOptionsMenuWhoseSessionItemsSendTheirKeys() throws Exception {
        Session s = open("menus");
        s.host.touch(s.host.activity.findViewById(android.R.id.title), true);
        // The items must appear in this order, joined by " | " in the screen text.
        assertTrue(screen(s), screen(s).contains("Tasti funzione attivi | Tasti funzione | Sospensione sessione | Chiusura sessione | Menu Brileria | Impostazioni"));
        s.host.step("menu Chiusura sessione");
        // Each session item sends its key: Chiusura sessione sends Ctrl+F and Menu Brileria sends
        // Shift+F10.
        sent(s, "Ctrl+F");
        s.host.step("menu Menu Brileria");
        sent(s, "Shift+F10");
    }

    @Test
    public void suspensionIsOfferedUntilTheServerBansItAndSentOnlyWhenConfirmed() throws Exception {
        Session s = open("suspend");
        View title = s.host.activity.findViewById(android.R.id.title);
        s.host.touch(title, true);
        // While the server still allows it, Sospensione sessione is listed ahead of Chiusura
        // sessione.
        assertTrue(screen(s), screen(s).contains("Sospensione sessione | Chiusura sessione"));
        s.host.step("menu Sospensione sessione");
        assertTrue(screen(s), screen(s).contains("Eseguire la sospensione?"));
        s.host.step("button No");
        // Waits half a second so that a frame sent on No would have reached the server, then
        // requires that no suspension frame is in the log.
        s.host.waitMs(500);
        assertTrue(s.server.lines().toString(), s.server.lines().stream().noneMatch(l -> l.startsWith("C> 2 2 | 0F 01")));
        s.host.touch(title, true);
        s.host.step("menu Sospensione sessione");
        s.host.step("button S\u00ec");
        s.frame("C> 2 2 | 0F 01 |");
        // The script's reply then bans suspension, so the reopened menu below must lack the item.
        s.until(() -> MGlobal.m_Canvas.isDisableSuspend());
        s.host.touch(title, true);
        assertTrue(screen(s), screen(s).contains("Tasti funzione | Chiusura sessione"));
    }

    @Test
    public void functionKeyItemsShowTheActiveKeysAndSendTheChosenKey() throws Exception {
        Session s = open("menus");
        s.host.step("menu Tasti funzione attivi");
        // Choosing the item once shows the complete button bar with its title, and choosing it
        // again hides the bar.
        assertEquals(View.VISIBLE, MScreen.getCompleteButtonView().getVisibility());
        assertTrue(screen(s), screen(s).contains("Tasti funzione attivi"));
        s.host.step("menu Tasti funzione attivi");
        assertEquals(View.INVISIBLE, MScreen.getCompleteButtonView().getVisibility());
        s.host.step("menu Tasti funzione > Canc");
        // Canc picked from the Tasti funzione submenu sends the Canc key.
        sent(s, "Canc");
    }

    @Test
    public void canvasLongPressOffersHelpAndOnlyInAFieldTheEditItems() throws Exception {
        Session s = open("menus");
        // Row 4, column 3 lies outside the input fields on rows 10 and 12, so only the help items
        // are offered.
        longPress(s, 4, 3);
        assertTrue(screen(s), screen(s).endsWith("|| Aiuto | Manuale utente"));
        s.host.step("context Aiuto");
        sent(s, "F1");
        longPress(s, 4, 3);
        s.host.step("context Manuale utente");
        sent(s, "Shift+F1");
        longPress(s, 10, 5); // an input field, nothing selected, the clipboard empty
        assertTrue(screen(s), screen(s).endsWith("|| Seleziona | Copia | Aiuto | Manuale utente"));
        s.host.step("context Copia");
        // Copia is offered even with nothing selected, and it still sends Ctrl+C.
        sent(s, "Ctrl+C");
        ((ClipboardManager) s.host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("testo");
        longPress(s, 12, 5); // a field with its text selected
        // With the clipboard now holding text, the field with its text selected also offers Taglia
        // and Incolla.
        assertTrue(screen(s), screen(s).endsWith("|| Seleziona | Copia | Taglia | Incolla | Aiuto | Manuale utente"));
        s.host.step("context Taglia");
        sent(s, "Ctrl+X");
        longPress(s, 10, 5);
        s.host.step("context Incolla");
        sent(s, "Ctrl+V");
        longPress(s, 10, 5);
        s.host.step("context Seleziona");
        // mCursor is private, so it is read through reflection; Seleziona must make the cursor
        // visible and enable shift selection.
        Field f = MCanvas.class.getDeclaredField("mCursor");
        f.setAccessible(true);
        MCursor cursor = (MCursor) f.get(MGlobal.m_Canvas);
        assertTrue(cursor.isVisible() && cursor.isShiftForSelectTextEnabled());
    }

    @Test
    public void barButtonsSendKeysClientButtonsActAndALongPressRepeats() throws Exception {
        Session s = open("menus");
        s.host.step("tap F5");
        sent(s, "F5");
        s.host.step("tap Su");
        sent(s, "Su");
        s.host.step("tap P");
        // The P button sends Ctrl+T, not a letter.
        sent(s, "Ctrl+T");
        s.host.step("tap Attivi");
        // Attivi is handled on the client: it opens the complete bar.
        assertEquals(View.VISIBLE, MScreen.getCompleteButtonView().getVisibility());
        for (View v : Host.views(MScreen.getCompleteButtonView())) // its F5: the bar closes after a press
            if (v instanceof MCanvas.MButton && "F5".equals(((MCanvas.MButton) v).getText())) s.host.touch(v, false);
        assertEquals(View.INVISIBLE, MScreen.getCompleteButtonView().getVisibility());
        String f5 = sent(s, "F5");
        // The bar's F5 repeats the earlier F5, so the same frame line must appear exactly twice.
        s.until(() -> s.server.lines().stream().filter(f5::equals).count() == 2);
        s.host.step("tap Contesto");
        // Contesto opens the context menu, which ends with the two help items.
        assertTrue(screen(s), screen(s).endsWith("|| Aiuto | Manuale utente"));
        s.host.step("context Aiuto");
        s.host.step("tap Opzioni");
        assertTrue(screen(s), screen(s).contains("Chiusura sessione | Menu Brileria | Impostazioni"));
        assertEquals(View.INVISIBLE, MScreen.getCompleteButtonView().getVisibility()); // the options menu alone, not the Attivi bar
        s.host.step("longpress Giu'");
        String down = sent(s, "Giu'");
        // Holding Giu' repeats its key; at least three identical frames prove the repeat.
        s.until(() -> s.server.lines().stream().filter(down::equals).count() >= 3);
    }
}
