package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.brileria.predesk.PreDesk;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** The Live sign-in path, from the start: dnsmasq, the sign-in stand-in and the application-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LiveTest {
    /**
     * Passed to both mx and asp as --tokens, so a test can read the last token written there and
     * look for it in mx's lines.
     */
    private static File tokens;
    private static StandIn mx;
    private static LiveHosts asp, busy, dns;

    @BeforeClass
    public static void hosts() throws Exception {
        tokens = File.createTempFile("tokens", ".txt");
        mx = new StandIn("# the session: its login only\n", "--tokens", tokens.getPath());
        asp = LiveHosts.aspService(mx.port, "--tokens", tokens.getPath());
        busy = LiveHosts.aspService(mx.port, "--busy", "CreaToken");
        // Each record becomes "name,localhost,port,priority,weight"; only the first carries asp's
        // port, the other two carry ports from freePort(), and the DNS test expects the app to
        // reach asp.
        String srv = PreDesk.DEFAULT_RECORD_SRV + ",localhost,";
        // dnsmasq answers these in reverse order: first a higher priority value, then the same priority with weight 0
        dns = LiveHosts.dnsmasq(srv + asp.port + ",10,65535", srv + LiveHosts.freePort() + ",10,0", srv + LiveHosts.freePort() + ",20,65535");
    }

    @AfterClass
    public static void stop() {
        // Closes in reverse order of creation; a null covers a hosts() that failed partway, and
        // each close's exception is dropped so the remaining processes still close.
        for (AutoCloseable c : new AutoCloseable[] {dns, busy, asp, mx})
            try { if (c != null) c.close(); } catch (Exception ignored) { }
    }

    @Before
    public void phone() { LiveHosts.phone(); }

    /**
     * One string across all windows, so a contains() check matches text in a dialog as well as in
     * the activity.
     */
    private static String screen(Host host) { return String.join(" || ", host.screenTexts()); }

    /** Lets the app run (its main looper too) until ok holds, up to 20 s. */
    private static void until(Host host, String what, BooleanSupplier ok) throws Exception {
        // ok is tested before any waiting, so a condition that already holds returns at once; each
        // miss waits 50 ms of real time while the main looper runs, and the deadline is checked
        // only after a miss.
        for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); host.waitMs(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("No " + what + "; screen: " + screen(host));
    }

    /**
     * Returns the screen as it stood once the text appeared, so the caller can check more of the
     * same prompt (see the certificate test).
     */
    private static String await(Host host, String text) throws Exception {
        until(host, "\"" + text + "\"", () -> screen(host).contains(text));
        return screen(host);
    }

    /**
     * Reads a file from the app's files directory, where it saves its settings, as UTF-8.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** A new start of the app, as in a new process (the last one may have ended itself). */
    private static Host restart() {
        // Clears the record of a killed process, so Host.ended() does not report the previous run
        // as ended.
        ShadowProcess.reset();
        return Host.start();
    }

    private static String fingerprint(X509Certificate cert, String algorithm) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte is written as " %02X", for example 0x0A and 0xFF give " 0A FF"; substring(1)
        // drops the leading space, leaving "0A FF".
        for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) sb.append(String.format(" %02X", b));
        return sb.substring(1);
    }

    @Test
    public void dnsButtonFindsTheServiceBySrvRecordAndFillsTheLiveAddress() throws Exception {
        Host host = Host.start();
        host.step("longpress Deselezionare Live");
        host.step("type Email/Dominio = mario@demo.example");
        host.step("tap DNS");
        await(host, "Il server 'localhost:" + asp.port + "' ha inviato un certificato"); // the record of priority 10, weight 65535
        host.step("button Sì");
        // screenTexts shows EditText contents in brackets, so this waits for a field that holds
        // exactly this address.
        await(host, "[127.0.0.1:" + asp.port + "]"); // QueryDominio's urlpredesk
        assertTrue(asp.waitFor("Dominio=mario@demo.example", 5000) != null);
    }

    @Test
    public void certificatePromptShowsTheCertificateAndSiStoresIt() throws Exception {
        X509Certificate cert = asp.certificate();
        Host host = Host.start();
        host.step("type Email/Dominio = demo.example");
        host.step("tap Conferma");
        String prompt = await(host, "Confermi questo certificato?");
        // d/M/yyyy writes day and month without leading zeros, so both dates must be formatted the
        // same way for contains() to match.
        SimpleDateFormat day = new SimpleDateFormat("d/M/yyyy");
        for (String s : new String[] {"Subject: CN=localhost, O=AspService stand-in", "Issuer: CN=localhost, O=AspService stand-in",
                "SHA1: " + fingerprint(cert, "SHA1"), "MD5: " + fingerprint(cert, "MD5"),
                "Validity Period: " + day.format(cert.getNotBefore()) + " - " + day.format(cert.getNotAfter())})
            assertTrue(s + " in " + prompt, prompt.contains(s));
        host.step("button No");
        await(host, "Senza autenticazione non è possibile continuare.");
        host.step("button Ok");
        host.step("tap Conferma");
        await(host, "Confermi questo certificato?");
        host.step("button Sì");
        await(host, "ACCESSO A BRILERIA LIVE");
        KeyStore bks = KeyStore.getInstance("BKS");
        try (FileInputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cacerts.bks"))) {
            // An empty password, so the store has to load with a zero-length char array.
            bks.load(in, new char[0]);
        }
        // The accepted certificate must be stored under the alias "localhost", the CN of its
        // subject.
        assertEquals(cert, bks.getCertificate("localhost"));
    }

    /** From the start: Email/Dominio given, Conferma, the certificate accepted. */
    private static Host accepted(String emailOrDomain) throws Exception {
        Host host = Host.start();
        host.step("type Email/Dominio = " + emailOrDomain);
        host.step("tap Conferma");
        await(host, "Confermi questo certificato?");
        host.step("button Sì");
        return host;
    }

    @Test
    public void liveLoginOpensTheSessionWithTheToken() throws Exception {
        Host host = accepted("demo.example");
        await(host, "ACCESSO A BRILERIA LIVE");
        host.step("type Utente = mario");
        // The count is taken before the login steps, so only lines that mx prints after it can
        // satisfy the check below.
        int seen = mx.lines().size();
        host.step("type Password = segreta");
        host.step("tap Connetti");
        until(host, "login on the application server", () -> mx.lines().subList(seen, mx.lines().size()).stream().anyMatch(l -> l.contains("login accepted")));
        // The last line of the tokens file is the token issued most recently; it must appear in a
        // line that mx logged with the "C> " prefix.
        List<String> issued = Files.readAllLines(tokens.toPath());
        assertTrue(mx.lines().stream().anyMatch(l -> l.startsWith("C> ") && l.contains("TKN:" + issued.get(issued.size() - 1))));
        String ini = read(PreDesk.PREDESK_INI_FILENAME);
        assertTrue(ini, ini.contains("Dominio=demo.example") && ini.contains("Login=mario"));
    }

    @Test
    public void anEmailSignsInAsItsUserOfItsDomain() throws Exception {
        Host host = accepted("mario@demo.example");
        await(host, "Inserire la password di mario@demo.example"); // QueryDominio's utente and dominio: only the password is asked
        int seen = mx.lines().size();
        host.step("type Password = segreta");
        host.step("tap Connetti");
        until(host, "login on the application server", () -> mx.lines().subList(seen, mx.lines().size()).stream().anyMatch(l -> l.contains("login accepted")));
        assertTrue(read(PreDesk.PREDESK_INI_FILENAME).contains("Dominio=mario@demo.example")); // the saved choice stays the e-mail, as typed
    }

    @Test
    public void errorsOfTheThreePhasesFollowTheirRetryAndExitPolicy() throws Exception {
        Host host = Host.start(); // phase 2: QueryLogin's titolo, then the end
        host.step("longpress Deselezionare Live");
        host.step("type Indirizzo = 127.0.0.1:" + busy.port);
        host.step("type Email/Dominio = demo.example");
        host.step("tap Conferma");
        await(host, "Confermi questo certificato?");
        host.step("button Sì");
        await(host, "ACCESSO A BRILERIA LIVE");
        host.step("type Utente = mario");
        host.step("type Password = sbagliata");
        host.step("tap Connetti");
        await(host, "MobileDesk fase 2: Utente o password errati");
        host.step("button Ok");
        // Ok on a phase 2 error must end the process or finish the activity, with no retry.
        assertTrue(host.ended());

        host = restart(); // the saved choice is confirmed by itself; phase 3: HTTP 503, then the end
        await(host, "ACCESSO A BRILERIA LIVE");
        host.step("type Utente = mario");
        host.step("type Password = segreta");
        host.step("tap Connetti");
        await(host, "MobileDesk fase 3: Raggiunto limite massimo utenti connessi. Riprovare più tardi.");
        host.step("button Ok");
        assertTrue(host.ended());

        host = restart(); // Configura goes back to the form; phase 1 fails twice with a retry, the third time ends the app
        await(host, "ACCESSO A BRILERIA LIVE");
        host.step("tap Configura");
        host.step("longpress Deselezionare Live");
        host.step("type Indirizzo = 127.0.0.1:" + LiveHosts.freePort());
        // Each pass taps Conferma against a port with no listener; the app must stay open after
        // the first and second Ok and end only after the third.
        for (int i = 1; i <= 3; i++) {
            host.step("tap Conferma");
            await(host, "MobileDesk fase 1: ");
            host.step("button Ok");
            assertEquals(i == 3, host.ended());
        }
    }
}
