/*
 * Tests two server-driven jobs that sit outside the screen: the record of recovered sessions in
 * mobiledesk.ini, and the client self-update through the package installer. Each test opens a
 * Session on its own script and closes its StandIn server afterwards. The helpers read files from
 * the application's files dir as ISO-8859-1 and join the visible texts with " || " for use in
 * failure messages.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Server-side sessions (category 112) and the client update (category 7): one test per job, driven by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ServerSessionsTest {

    private Session s;

    @After
    public void close() { if (s != null) s.server.close(); }

    /**
     * Every file the tests seed or read lives in the Robolectric application's files dir.
     */
    private static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    /**
     * ISO-8859-1 maps each byte to one char, so any file content reads without decoding errors.
     */
    private static String read(String name) throws Exception { return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.ISO_8859_1); }

    private String screen() { return String.join(" || ", s.host.screenTexts()); }

    @Test
    public void recoveredSessionIsRecordedUnderItsTokenCountedAndDeletedWithTheLastServerSession() throws Exception {
        // Creates the files dir if it is missing, then seeds the ini with two sections: T1 with a
        // user and a menu, and T2 with a user only.
        file("mobiledesk.ini").getParentFile().mkdirs();
        Files.write(file("mobiledesk.ini").toPath(), "[Sessione_T1]\nUtente=mario\nMenu=Vendite\n[Sessione_T2]\nUtente=anna\n".getBytes(StandardCharsets.ISO_8859_1));
        // Passes the token list to the StandIn server; the assertions below expect T1 to stay
        // recorded and T2 to be removed.
        s = new Session("sessions", "--sessions", "T1 SI! T2 DEL");
        // Waits for the client frame carrying token T1 together with the OS user and password.
        s.frame("SID:T1.USR:user.PWD:password.");
        s.frame("126 13 | 01 00 00 00 02 03 01 31 01 30 01 31 01"); // now in MX00; 1 terminal shell, 0 Sprix, 1 user session
        String ini = read("mobiledesk.ini");
        // The whole ini text is the failure message, so a mismatch shows the file; T1's section
        // must now hold the function and the interface type.
        assertTrue(ini, ini.contains("[Sessione_T1]") && ini.contains("Funzione=Vendite@Ordini") && ini.contains("TipoInterfaccia=0"));
        assertFalse(ini, ini.contains("Sessione_T2"));
        s.frame("126 13 | 01 00 00 00 03 03 01 31 01 30 01 31 01"); // after ESC_CLOSEPASS with two sessions
        // While two sessions are still open, T1 stays recorded.
        assertTrue(read("mobiledesk.ini").contains("[Sessione_T1]"));
        s.host.step("key Enter");
        s.frame("126 13 | 01 00 00 00 04 01 01 30 01 30 01 31 01"); // MX00 closed, back in the first; ESC_CLOSEPASS of the last
        // Once the last server session has closed, T1's section is gone from the ini.
        assertFalse(read("mobiledesk.ini").contains("Sessione_T1"));
    }

    /** The next Intent the activity started for a result with request code 4 (the package installer), waiting for it. */
    private Intent installer() throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // store the result it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started-for-result Intent, so any Intent with another request
        // code is consumed and skipped.
        s.until(() -> (started[0] = shadowOf(s.host.activity).getNextStartedActivityForResult()) != null && started[0].requestCode == 4);
        return started[0].intent;
    }

    @Test
    public void clientUpdateHandsThePackageToTheInstallerAndShowsItsResult() throws Exception {
        s = new Session("update");
        Intent install = installer();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString(), install.getDataString().endsWith("mobiledesknew.apk"));
        // EXTRA_RETURN_RESULT asks the installer to report back through the activity result, which
        // the test then delivers through the shadow.
        assertTrue(install.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        shadowOf(s.host.activity).receiveResult(install, Activity.RESULT_OK, null);
        // Running the looper lets the client handle RESULT_OK and write the completion line to
        // mobiledesk.log.
        s.host.idle();
        assertTrue(read("mobiledesk.log").contains("Autoaggiornamento completato"));
        // A second installer request then gets RESULT_CANCELED, which must show the failure
        // dialog; pressing its Ok ends the app.
        shadowOf(s.host.activity).receiveResult(installer(), Activity.RESULT_CANCELED, null);
        s.until(() -> screen().contains("Autoaggiornamento client non completato"));
        s.host.step("button Ok");
        assertTrue(s.host.ended());
    }
}
