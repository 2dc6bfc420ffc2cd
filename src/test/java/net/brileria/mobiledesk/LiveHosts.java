package net.brileria.mobiledesk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Test host (not part of the app): the world of the Live sign-in path. Runs the sign-in stand-in of stubs/aspservice
 * or Debian's dnsmasq (on 127.0.0.1:53, with SRV records) as a process, keeping every line it prints; phone() gives
 * the app what a phone gives it: the network's name server in net.dns1, BKS as the key store type and a system CA
 * store (AndroidCAStore, empty here; the trust store of a TrustManagerFactory given none stays the JVM's).
 */
public class LiveHosts implements AutoCloseable {
    public final int port;
    private final File dir;
    private final Process process;
    private final List<String> lines = new ArrayList<>();
    private boolean ended;

    /** The sign-in stand-in on a free loopback port, handing out the application server 127.0.0.1:mxPort. */
    public static LiveHosts aspService(int mxPort, String... options) throws Exception {
        File dir = Files.createTempDirectory("aspservice").toFile();
        int port = freePort();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/aspservice/AspServiceStandIn.java", "--port", "" + port, "--users", "stubs/aspservice/users.txt",
                "--mxserver", "127.0.0.1:" + mxPort, "--keystore-dir", dir.getPath()));
        command.addAll(Arrays.asList(options));
        return new LiveHosts("aspservice", port, dir, command, "AspService stand-in on");
    }

    /** dnsmasq answering only the given SRV records ("name,target,port,priority,weight"); fails if port 53 is taken. */
    public static LiveHosts dnsmasq(String... srvHosts) throws Exception {
        File conf = File.createTempFile("dnsmasq", ".conf");
        Files.write(conf.toPath(), ("srv-host=" + String.join("\nsrv-host=", srvHosts) + "\n").getBytes(StandardCharsets.UTF_8));
        return new LiveHosts("dnsmasq", 53, null, Arrays.asList("dnsmasq", "--keep-in-foreground", "--conf-file=" + conf, "--pid-file=",
                "--no-resolv", "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1", "--port=53",
                "--log-queries", "--log-facility=-"), "started, version");
    }

    private LiveHosts(String name, int port, File dir, List<String> command, String ready) throws Exception {
        this.port = port;
        this.dir = dir;
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    System.out.println("[" + name + "] " + l);
                    synchronized (lines) { lines.add(l); lines.notifyAll(); }
                }
            } catch (Exception ignored) {
            }
            System.out.println("[" + name + "] ended");
            synchronized (lines) { ended = true; lines.notifyAll(); }
        });
        reader.setDaemon(true);
        reader.start();
        if (waitFor(ready, 60000) == null) {
            close();
            throw new IllegalStateException(name + " did not start"
                    + (port == 53 ? " (is 127.0.0.1:53 taken by another name server?)" : "") + ": " + lines);
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** What the phone gives the app: its network's name server, its key store type and its system CA store. */
    public static void phone() {
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        Security.setProperty("keystore.type", "BKS");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS"); // the JVM's own CAs, read as what they are
        if (Security.getProvider("AndroidCAStore") == null)
            Security.addProvider(new Provider("AndroidCAStore", 1.0, "the phone's system CA store, empty here") {
                { put("KeyStore.AndroidCAStore", "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi$Std"); }
            });
    }

    /** The stand-in's certificate, from the key store that keytool made for it. */
    public X509Certificate certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "aspservice.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) store.getCertificate("aspservice");
    }

    /** The first line printed so far that contains text, waiting up to ms for it; null if none came. */
    public String waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (lines) {
            while (true) {
                for (String l : lines) if (l.contains(text)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0 || ended) return null;
                lines.wait(left);
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
