/*
 * Checks how the client applies screen commands from a scripted server. The first test covers a
 * child window's character planes, title and caret, then closing that window and drawing window
 * 0's background image. The second covers window buttons that show whether they are enabled and
 * send their key. Each test opens its own Session, and its StandIn server is closed after the
 * test.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Server commands for the session screen (category 3, ESC_CURSES), each from a stand-in script in a private session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScreenCommandsTest {
    private Session s;

    @After
    public void closeServer() { if (s != null) s.server.close(); }

    @Test
    public void childWindowPlanesTitlesCaretThenCloseAndBackgroundImage() throws Exception {
        s = new Session("windows");
        MCanvas c = MScreen.getCanvas();
        // The checks below read state set by the script's commands, which arrive over the network
        // while the looper runs, so the test waits for window 1 and for the company name in the
        // title.
        s.until(() -> c.getWindow(1) != null && c.getWindow(1).isVisible() && s.host.activity.getTitle().toString().contains("Azienda"));
        MWindow w = c.getWindow(1);
        assertEquals("Ciao", new String(w.characters[1], 2, 4));
        // Packs three plane values into one array so that a single assertion compares them: the
        // mode plane at [1][5] and the type and stamp planes at [1][2].
        assertArrayEquals(new int[] {5, 1, 7}, new int[] {w.modes[1][5], w.types[1][2], w.stamps[1][2]});
        assertEquals(0, w.getFather());
        assertEquals(MScreen.column[9], w.getBounds().left);
        assertEquals("Dati", w.getTitoloFinestraBaseToUnicode());
        assertEquals("Contabilita - Azienda prova", s.host.activity.getTitle().toString());
        assertSame(w, c.getActiveWindow());
        // Both caret coordinates are compared as one "x,y" string, expecting column 12 and row 6
        // of the pixel tables.
        assertEquals(MScreen.column[12] + "," + MScreen.row[6], c.getCaretXInPixel() + "," + c.getCaretYInPixel());

        // A 4x4 red PNG is written as sfondo.png in the image dir before the key, so that the
        // image command of the next update can find the file.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(MFileHandler.getImgVideoDir() + "sfondo.png")) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        s.host.key("A"); // the server's next update: colour, reset, window id, advanced window, images, close window 1
        s.until(() -> !w.isVisible());
        // With window 1 closed, the active window falls back to window 0.
        assertSame(c.getWindow(0), c.getActiveWindow());
        // Renders the whole canvas into a bitmap of its own size so that a background pixel can be
        // read back.
        Bitmap screen = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(MScreen.column[40], MScreen.row[20])); // window 0's background image
    }

    @Test
    public void windowButtonsShowEnabledAndSendTheirKey() throws Exception {
        s = new Session("buttons");
        s.shows("Stampa");
        java.util.Vector<?> buttons = MScreen.getCanvas().getWindow(0).buttons;
        assertTrue(((MWindow.MButton) buttons.get(0)).enable && !((MWindow.MButton) buttons.get(1)).enable); // the focus list: F2 only
        // Tapping the enabled Salva button sends its key as a category 12 frame.
        s.host.step("tap Salva");
        s.frame("C> 12 3 | 1B 6B 66"); // F2
    }
}
