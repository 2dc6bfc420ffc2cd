package net.brileria.mobiledesk;

import java.io.File;
import java.io.FileInputStream;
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
public class LiveHosts extends StandIn {
    private final File dir;

    /** The sign-in stand-in on a free loopback port, handing out the application server 127.0.0.1:mxPort. */
    public static LiveHosts aspService(int mxPort, String... options) throws Exception {
        File dir = Files.createTempDirectory("aspservice").toFile();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/aspservice/AspServiceStandIn.java", "--port", "", "--users", "stubs/aspservice/users.txt",
                "--mxserver", "127.0.0.1:" + mxPort, "--keystore-dir", dir.getPath()));
        command.addAll(Arrays.asList(options));
        return new LiveHosts("aspservice", freePort(), dir, command, "AspService stand-in on");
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
        super(name, port, command, ready);
        this.dir = dir;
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
}
