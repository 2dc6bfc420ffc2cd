/*
 * AspServiceStandIn: a plain stand-in for the sign-in web service (AspService.aspx) that PreDesk calls in "Live" mode,
 * so that the Live sign-in path can run in development and tests. It is NOT the real service: it answers the three
 * calls PreDesk makes from a small users file and nothing else. HTTPS on 127.0.0.1 only; its key pair is made at
 * every start with the JDK's keytool (self-signed, CN=localhost, SAN dns:localhost and ip:127.0.0.1), none is kept.
 *
 * Usage: java stubs/aspservice/AspServiceStandIn.java --port N --users F --mxserver host:port
 *        [--tokens T] [--keystore-dir D] [--busy S]
 *   --users F        text file, one user a line: "domain user password" ('#' starts a comment line)
 *   --mxserver h:p   the application server handed out in QueryLogin's <installazione IpAddressPubb PortaPubb>
 *   --tokens T       every token issued by CreaToken is appended to T, one a line
 *   --keystore-dir D where keytool writes aspservice.p12 (PKCS12, password "changeit"); default a temporary directory
 *   --busy S         calls of Servizio S (e.g. CreaToken) get HTTP 503, as when the limit of users is reached
 * Calls (POST /AspService.aspx, parameters in the query string, URL-encoded in Windows-1252; answers in UTF-8 XML):
 *   Servizio=QueryDominio&Dominio=d   known domain (or e-mail of a known domain) -> <redirect urlpredesk="127.0.0.1:N"/>,
 *                                     for an e-mail user@domain with dominio="domain" utente="user"
 *   Servizio=QueryLogin&Login&Password&Dominio -> <user/> and one <installazione/>
 *   Servizio=CreaToken&IDCliente&Login&Password -> <token valore="random"/>
 *   unknown domain, user or wrong password -> <errore titolo="..."/>
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.net.ssl.*;

public class AspServiceStandIn {
    static final Map<String, String> opt = new HashMap<>();
    static final List<String[]> users = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int port;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        if (!opt.containsKey("port") || !opt.containsKey("users") || !opt.getOrDefault("mxserver", "").contains(":")) {
            System.err.println("usage: --port N --users F --mxserver host:port [--tokens T] [--keystore-dir D] [--busy S]");
            System.exit(2);
        }
        port = Integer.parseInt(opt.get("port"));
        for (String l : Files.readAllLines(Path.of(opt.get("users")))) {
            String[] w = l.trim().split("\\s+");
            if (w.length == 3 && !w[0].startsWith("#")) users.add(w);
        }
        Path dir = opt.containsKey("keystore-dir") ? Files.createDirectories(Path.of(opt.get("keystore-dir")))
                : Files.createTempDirectory("aspservice");
        Path ks = dir.resolve("aspservice.p12");
        Files.deleteIfExists(ks);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "aspservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost, O=AspService stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/AspService.aspx", AspServiceStandIn::handle);
        server.start();
        System.out.println("AspService stand-in on https://127.0.0.1:" + port + "/AspService.aspx, key store " + ks);
    }

    static void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        if (!ex.getRequestMethod().equals("POST")) { ex.sendResponseHeaders(405, -1); ex.close(); return; }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "windows-1252"));
        }
        String servizio = q.getOrDefault("Servizio", "");
        if (servizio.equals(opt.get("busy"))) {
            System.out.println(servizio + " " + q + " -> HTTP 503");
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        String body;
        if (servizio.equals("QueryDominio")) {
            String d = q.getOrDefault("Dominio", "");
            int at = d.indexOf('@');
            String domain = d.substring(at + 1);
            body = idCliente(domain) == null ? errore("Dominio " + d + " sconosciuto")
                    : "<redirect locale=\"false\" urlpredesk=\"127.0.0.1:" + port + "\" urlwebdesk=\"\" urlpassmobile=\"\""
                    + " dominio=\"" + (at < 0 ? "" : x(domain)) + "\" utente=\"" + (at < 0 ? "" : x(d.substring(0, at)))
                    + "\" propultimonome=\"false\"/>";
        } else if (servizio.equals("QueryLogin")) {
            String[] u = user(q.get("Dominio"), q.get("Login"), q.get("Password"));
            String[] mx = opt.get("mxserver").split(":");
            body = u == null ? errore("Utente o password errati") : "<user name=\"" + x(u[1]) + "\" szDominio=\"" + x(u[0])
                    + "\" IDCliente=\"" + idCliente(u[0]) + "\" IDUser=\"" + (users.indexOf(u) + 1) + "\" Tipo=\"0\"/>"
                    + "<installazioni><installazione IDInstallazione=\"1\" Tsp=\"0\" Descrizione=\"Stand-in\" IpAddressPubb=\""
                    + x(mx[0]) + "\" PortaPubb=\"" + x(mx[1]) + "\" CodVersione=\"\" Vers_Gest=\"\" Vers_Mxdesk=\"\""
                    + " Vers_ADP=\"\" Mxdesk=\"\" ADP=\"\" AggAbilitato=\"0\"/></installazioni>";
        } else if (servizio.equals("CreaToken")) {
            String[] u = null;
            for (String[] c : users) if (String.valueOf(idCliente(c[0])).equals(q.get("IDCliente"))) u = c;
            u = u == null ? null : user(u[0], q.get("Login"), q.get("Password"));
            if (u == null) body = errore("Utente o password errati");
            else {
                String token = new BigInteger(128, random).toString(16).toUpperCase();
                if (opt.containsKey("tokens")) Files.writeString(Path.of(opt.get("tokens")), token + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                body = "<token valore=\"" + token + "\" gg_validita_pwd=\"0\" gg_preavviso_mod_pwd=\"0\"/>";
            }
        } else body = errore("Servizio " + servizio + " sconosciuto");
        System.out.println(servizio + " " + q + " -> " + body);
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<aspservice>" + body + "</aspservice>\r\n")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The IDCliente of a domain: the line number of its first user, or null for an unknown domain. */
    static Integer idCliente(String domain) {
        for (int i = 0; i < users.size(); i++) if (users.get(i)[0].equalsIgnoreCase(domain)) return i + 1;
        return null;
    }

    static String[] user(String domain, String login, String password) {
        for (String[] u : users)
            if (u[0].equalsIgnoreCase(domain) && u[1].equalsIgnoreCase(login) && u[2].equals(password)) return u;
        return null;
    }

    static String errore(String titolo) {
        return "<errore titolo=\"" + x(titolo) + "\"/>";
    }

    static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
