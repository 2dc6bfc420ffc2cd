package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckedTextView;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Web modules and magic buttons: one test per job, in a private session driven by the stand-in.
 * Robolectric's WebView runs no JavaScript: the bridge methods are called as the page calls them, and the
 * calls into the page are the "javascript:" URLs it loads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = WebModulesTest.RecordingWebView.class)
public class WebModulesTest {

    /** Robolectric's WebView keeping every URL loaded (the calls into the page among them); a page loads as in a browser. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            if (url.startsWith("javascript:")) performNoPageLoadClientCallbacks();
            else performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    private Session s;

    @After
    public void close() {
        if (s != null) s.server.close();
        RecordingWebView.urls.clear();
    }

    private static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    /** Waits for the call into the page that contains text. */
    private void js(String text) throws Exception {
        s.until(() -> RecordingWebView.urls.stream().anyMatch(u -> u.startsWith("javascript:") && u.contains(text)));
    }

    private static Object bridge(View view) { return shadowOf(((MWebView) view).getBrowser()).getJavascriptInterface("MxNativeAndroid"); }

    /** Calls the bridge as the page does, from the WebView's own thread (not the main one); what it throws fails the test. */
    private void fromPage(Runnable call) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(() -> { try { call.run(); } catch (Throwable e) { thrown[0] = e; } }, "JavaBridge");
        t.start();
        t.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
        s.host.idle();
    }

    /** A button of the web view's title bar (close, end of work, menu). */
    private static View button(View view, String name) throws Exception {
        java.lang.reflect.Field f = MWebView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (View) f.get(view);
    }

    private void tap(View view, String button) throws Exception { s.host.touch(button(view, button), false); }

    /** True if a TextView under v, shown or not, has the text. */
    private static boolean holds(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            if (holds(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private String screen() { return String.join(" || ", s.host.screenTexts()); }

    @Test
    public void webAppIsInstalledStartedTalksToTheServerAndCloses() throws Exception {
        file("temp").mkdirs(); // the zip, transferred before
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("temp/app.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>App</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        s = new Session("webapp");
        s.frame("126 6 | 01 00 00 00 02 00"); // 125/83 installed
        assertEquals("C0FFEE", new String(Files.readAllBytes(file("app.checksum").toPath()), StandardCharsets.US_ASCII));
        assertTrue(file("app/index.html").exists());
        s.frame("126 11 | 01 00 00 00 03 43 30 46 46 45 45"); // 125/82: the checksum stored
        s.until(() -> MGlobal.getActivity().isMxWebAppVisible()); // 125/78
        View view = MScreen.getMxWebAppView();
        assertEquals(file("app/index.html").getCanonicalFile(), new File(URI.create(RecordingWebView.urls.get(0))).getCanonicalFile());
        js("CustomEvent('nativeready'");
        MxWebApp.MxWebAppJS page = (MxWebApp.MxWebAppJS) bridge(view);
        assertTrue(page.getThemeXmlString().contains("<compatibilita gest=\"80200\"/>"));
        page.setReady();
        s.frame("126 10 | 01 00 00 00 04 01 00 00 00 01"); // ready, instance 1
        page.setTitle("Fatture", true);
        page.sendMessage("{\"Chiedi\":1}");
        s.frame("18 23 | 01 0C 00 00 00 01 01 00 00 00 0C 7B 22 43");
        js("MxNative._notifyResponse(MxNativeAndroid.getNotifyResponse());"); // 18/2
        assertEquals("{\"Esito\":\"ok\"}", page.getNotifyResponse());
        js("MxNative._notifyRequest(MxNativeAndroid.getNotifyRequest());"); // 125/85
        assertEquals("{\"Dati\":1}", page.getNotifyRequest());
        page.sendResponse("{\"Fatto\":1}");
        s.frame("126 22 | 01 00 00 00 05 0C 01 00 00 00 0B 7B");
        assertTrue(screen(), screen().contains("Fatture"));
        tap(view, "_closeButton");
        s.frame("126 6 | 01 00 00 00 05 00"); // closed, on the last request's prefix
        s.until(() -> MScreen.isCanvasVisible() && !MGlobal.getActivity().isMxWebAppVisible());
        assertEquals(0, MxWebApp.getHandler().getInstances().size());
    }

    @Test
    public void tileMenuShowsTheServerTilesAndAnswersWithTheChoiceAndItsKeys() throws Exception {
        s = new Session("tilemenu");
        s.until(() -> MGlobal.getActivity().isTileMenuVisible());
        View view = MScreen.getTileMenuView();
        assertTrue(RecordingWebView.urls.contains("file:///android_asset/tilemenu/tilemenu.html"));
        js("MGlobal.screen.setTileMenu(MxNativeAndroid.getTileMenuRichiestaMessaggio(), MxNativeAndroid.getTileMenuRispostaPrefisso());");
        MxTileMenu page = (MxTileMenu) bridge(view);
        assertEquals("Vendite\u0001A1\u0002Ordini\u0001A2\u0002Fatture", page.getTileMenuRichiestaMessaggio());
        String prefix = page.getTileMenuRispostaPrefisso();
        assertEquals("\u0001\u0000\u0000\u0000\u0002", prefix);
        page.setTileMenuTitle(0, "Menu");
        page.setTileMenuTitle(0, "Vendite");
        page.setTileMenuCloseButton(true);
        page.setTileMenuFineLavoroButton(false);
        s.host.idle();
        assertNotEquals(View.VISIBLE, button(view, "_fineLavoroButton").getVisibility());
        page.setTileMenuFineLavoroButton(true);
        page.setTileMenuPassMenuButton(true);
        s.host.idle();
        assertTrue(screen(), screen().contains("Menu Vendite"));
        tap(view, "_closeButton");
        js("MGlobal.screen.sendTileMenuMexalKey(505)");
        tap(view, "_fineLavoroButton");
        js("MGlobal.screen.sendTileMenuMexalKey(6)");
        tap(view, "_passMenuButton");
        js("MGlobal.screen.sendTileMenuMexalKey(622)");
        page.sendTileMenuResponse(126, prefix + "A2"); // the tile "Fatture"
        s.frame("126 7 | 01 00 00 00 02 41 32");
        page.closeTileMenu();
        s.until(() -> MScreen.isCanvasVisible() && !MGlobal.getActivity().isTileMenuVisible());
        assertFalse(MScreen.isTileMenuOpened());
    }

    @Test
    public void adModuleReceivesTheDataSendsItsRequestsAndEndsTheSessionOnCaDatiZero() throws Exception {
        s = new Session("ad");
        s.until(() -> MGlobal.getActivity().isAdVisible());
        View view = MScreen.getAdView();
        assertTrue(RecordingWebView.urls.contains("file:///android_asset/ad/ad.html"));
        assertTrue(screen(), screen().contains("Caricamento AD in corso"));
        js("MxNative.initEnvironment();");
        js("MxNative.startAD(\"1\", \"S1\", null, ");
        MxAD page = (MxAD) bridge(view);
        page.setAdVisible();
        s.frame("126 6 | 01 00 00 00 02 00"); // 21 started
        s.until(() -> !screen().contains("Caricamento AD in corso"));
        int windows = s.host.windows().size();
        fromPage(() -> page.openSelectDialog(1, "[\"Nord\",\"Sud\",\"Centro\"]", 1));
        assertTrue(screen(), screen().endsWith("|| Nord | Sud | Centro") && s.host.find("Sud", CheckedTextView.class).isChecked());
        s.host.step("tap Centro");
        js("MxNative.dispatchSelectDialogChangeEvent(1, 2)");
        fromPage(() -> page.showADInfo("2.4", "1.1", "9.0"));
        assertTrue(screen(), screen().contains("Informazioni AD | 2.4"));
        s.host.step("button Avanzate");
        assertTrue(screen(), screen().contains("1.1") && screen().contains("9.0"));
        s.host.step("button Ok");
        fromPage(() -> page.openSelectDialog(2, "[\"Nord\"", 0)); // malformed: logged, nothing shown
        assertEquals(screen(), windows, s.host.windows().size());
        js("MGlobal.ad.setStartingParameters(");
        s.frame("126 14 | 01 00 00 00 03 30 30 30 30 30 30 30 31 00"); // 25: "00000001"
        js("MGlobal.ad.comandoSTART_DATI({");
        js("MGlobal.ad.setGridText(\"Rossi\", 0, 0);");
        s.frame("126 7 | 01 00 00 00 05 30 00"); // 22: "0"
        page.send(14, "Aggiorna", 1);
        s.frame("14 9 | 41 67 67 69 6F 72 6E 61 00");
        page.hideAD();
        s.until(() -> MScreen.isCanvasVisible());
        s.host.touch(MGlobal.m_Canvas, true);
        s.host.step("context Analisi AD");
        assertTrue(MGlobal.getActivity().isAdVisible());
        page.send(14, "Categoria", 2);
        s.frame("126 6 | 01 00 00 00 06 00"); // 23: closed
        assertFalse(MScreen.isAdOpened());
        s.until(() -> screen().contains("Risposta server AD") && screen().contains("Sessione scaduta"));
        s.host.step("button Ok");
        assertTrue(s.host.ended());
    }

    @Test
    public void magicBarShowsTheServerButtonsUnderTheirHistoryAndSendsThemAndTheLevelUp() throws Exception {
        s = new Session("magic");
        s.until(() -> holds(MScreen.getMagicButtonView(), "VenditeOrdini (2/3)")); // 118/1, 118/2 handled, the bar still hidden
        s.host.touch(MGlobal.m_Canvas, true);
        s.host.step("context Apertura pulsanti Magic");
        assertTrue(screen(), screen().contains("Menu - VenditeOrdini (2/3) | Nuovo | Elenco"));
        s.host.step("tap Nuovo");
        s.frame("C> 12 8 | 1B 6D 78 33 20 31 32 00"); // ESC 'm' 'x' row 3, column 12
        s.host.step("key Back"); // not the first level: the previous one
        s.frame("C> 12 8 | 1B 6D 78 39 20 39 32 00");
    }
}
