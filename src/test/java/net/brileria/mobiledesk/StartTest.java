/*
 * Each test starts the activity through Host.start and checks its effects: the ini and log in the
 * application's files directory, the screen texts joined with " || ", permission requests and
 * intents recorded by Robolectric. Steps such as "tap", "type", "menu" and "longpress" drive the
 * connection screen as a user would. Files written by one Host.start are read by a later start in
 * the same test, which is how saved settings are checked. The last two tests check the rules
 * underneath: the version gate, by editing the package info before starting, and
 * MConfigurationFile, called directly on an ini built by hand.
 */
package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start and the connection screen: one test per job, from the Activity and user steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartTest {

    /**
     * Resolves names in the application's files directory, where the app keeps mobiledesk.ini and
     * mobiledesk.log.
     */
    private static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    private static String read(String name) throws Exception { return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8); }

    private static String screen(Host host) { return String.join(" || ", host.screenTexts()); }

    @Test
    public void bootstrapMakesItsFilesAsksPermissionsAndShowsTheConnectionScreen() throws Exception {
        // The ini is written before the start so the app reads Log=1 during bootstrap.
        file("mobiledesk.ini").getParentFile().mkdirs();
        Files.write(file("mobiledesk.ini").toPath(), "[MxDesk]\nLog=1\n".getBytes(StandardCharsets.UTF_8));
        Host host = Host.start();
        // Bootstrap adds Versione=1300 to the ini it found.
        assertTrue(read("mobiledesk.ini").contains("Versione=1300"));
        assertTrue(read("mobiledesk.log").contains("IME: ")); // Log=1 read: the debug log is on
        assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertTrue(host.screenTexts().get(0).contains("CONFIGURAZIONE CONNESSIONE | Deselezionare Live"));
    }

    @Test
    public void privateServerIsCheckedSavedAndConfirmedAgainAtTheNextStart() throws Exception {
        Host host = Host.start();
        host.step("tap Live");
        // Confirming with no address fails validation and shows a message that must be dismissed.
        host.step("tap Conferma");
        assertTrue(screen(host).contains("Indirizzo è un campo obbligatorio"));
        host.step("button Ok");
        host.step("type Indirizzo = 127.0.0.1");
        host.step("type Porta = 9100");
        host.step("menu Alias server");
        host.step("tap Alias");
        host.step("type Indirizzo alias = localhost");
        host.step("type Porta alias = 9200");
        host.step("tap Conferma");
        assertTrue(screen(host).contains("ACCESSO A BRILERIA LOCALE"));
        assertTrue(screen(host).contains("localhost:9200")); // the alias is the address connected to
        String ini = read("mobiledesk.ini");
        for (String line : new String[] {"Address=127.0.0.1", "Porta=9100", "AliasServer=1", "AliasAddress=localhost", "AliasPorta=9200"})
            assertTrue(line + " in " + ini, ini.contains(line));
        // The second start reads the ini the first one saved and reaches the access screen without
        // any step.
        host = Host.start(); // the next start confirms the saved settings by itself
        assertTrue(screen(host).contains("ACCESSO A BRILERIA LOCALE"));
    }

    @Test
    public void longPressRevealsTheLiveFieldsAndDns() throws Exception {
        Host host = Host.start();
        // The DNS fields stay hidden until the long press.
        assertFalse(screen(host).contains("Record SRV"));
        host.step("longpress Deselezionare Live");
        assertTrue(screen(host).contains("Record SRV | [_predesk._tcp.company.example] | DNS | Indirizzo"));
    }

    @Test
    public void optionsMenuSwitchesLayoutAndOpensSettings() throws Exception {
        Host host = Host.start();
        String phone = screen(host);
        // ConfigLayout=1 is the tablet layout and 2 the smartphone one; returning to the phone
        // layout must give the same texts as at the start.
        host.step("menu Versione tablet");
        assertTrue(read("mobiledesk.ini").contains("ConfigLayout=1"));
        assertFalse(screen(host).contains("VENDOR.EXAMPLE")); // the tablet frame
        host.step("menu Versione smartphone");
        assertTrue(read("mobiledesk.ini").contains("ConfigLayout=2"));
        assertEquals(phone, screen(host));
        host.step("menu Impostazioni");
        assertTrue(screen(host).contains("Log | Visualizza log | Visualizza ini"));
    }

    @Test
    public void brandedFrameHandsItsLinksAndNumbersToTheSystem() throws Exception {
        Host host = Host.start();
        // Each ImageButton in the decor view is touched to collect its intent alongside those of
        // the tap and long presses.
        for (View v : Host.views(host.activity.getWindow().getDecorView()))
            if (v instanceof ImageButton) host.touch(v, false);
        host.step("tap VENDOR.EXAMPLE");
        host.step("longpress Tel.");
        host.step("longpress Numero Verde");
        List<String> seen = new ArrayList<>();
        // Action and data are joined so each expected pair below is matched whole.
        for (Intent i : host.takeIntents()) seen.add(i.getAction() + " " + i.getDataString());
        for (String s : new String[] {Intent.ACTION_VIEW + " " + MDecorationView.URL_BRILERIA_FACEBOOK, Intent.ACTION_VIEW + " " + MDecorationView.URL_BRILERIA_YOUTUBE,
                Intent.ACTION_VIEW + " " + MDecorationView.URL_BRILERIA_HTTPS, Intent.ACTION_DIAL + " tel:0123456789", Intent.ACTION_DIAL + " tel:800000000"})
            assertTrue(s + " in " + seen, seen.contains(s));
    }

    // Rules the jobs rest on.

    @Test
    public void versionGateRefusesAManifestThatDiffersFromTheAsset() throws Exception {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("net.brileria.mobiledesk");
        for (int i = 0; i < 2; i++) {
            // The first pass changes only versionName; the second restores it and changes
            // versionCode, so each mismatch message is checked on its own.
            if (i == 0) info.versionName = "1.4"; else { info.versionName = "1.3"; info.versionCode = 130100; }
            Host host = Host.start();
            String shown = screen(host);
            assertTrue(shown, shown.contains(i == 0 ? "Versioni utente non corrette (1.3 diversa da 1.4" : "Versioni interne non corrette (1300 diversa da 1301"));
            assertFalse(shown.contains("CONFIGURAZIONE CONNESSIONE"));
            // Only the first pass presses Ok, which ends the host.
            if (i == 0) {
                host.step("button Ok");
                assertTrue(host.ended());
            }
        }
    }

    @Test
    public void iniFileKeepsOtherLinesAndMatchesSectionsAndKeysInAnyCase() throws Exception {
        String ini = file("rules.ini").getPath();
        // The file mixes a comment, a lowercase section, a spaced key whose value holds '=', and a
        // duplicate key in another case.
        Files.write(file("rules.ini").toPath(), "; note\n[mxdesk]\naddress = a=b\nPORTA=1\nporta=3\n[Layout]\nTheme=2\n".getBytes(StandardCharsets.UTF_8));
        // Section and key match regardless of case, the spaces around the first '=' are dropped,
        // and the rest stays whole as "a=b".
        assertEquals("a=b", MConfigurationFile.getIniString(ini, "MxDesk", "Address", ""));
        assertEquals(1, MConfigurationFile.getIniInt(ini, "MXDESK", "Porta", 0)); // the first of two keys
        // Porta exists only in another section, so the default is returned.
        assertEquals("none", MConfigurationFile.getIniString(ini, "Layout", "Porta", "none"));
        MConfigurationFile.putIniString(ini, "MxDesk", "Porta", "9100");
        MConfigurationFile.putIniString(ini, "MxDesk", "Login", "u");
        MConfigurationFile.putIniString(ini, "Layout", "GUIType", "1");
        MConfigurationFile.putIniString(ini, "Ini", "Versione", "1300");
        // The first matching key is rewritten in the case given, the duplicate stays, new keys go
        // to the end of their section, a new section goes to the end of the file, and the section
        // header is rewritten as "[MxDesk]".
        assertEquals("; note\n[MxDesk]\naddress = a=b\nPorta=9100\nporta=3\nLogin=u\n[Layout]\nTheme=2\nGUIType=1\n[Ini]\nVersione=1300\n", read("rules.ini"));
    }
}
