/*
 * MxServerStandIn: a plain stand-in for the application server, so that the project's client (MParser, MDispatcher)
 * can run against it in development and tests. It is NOT the real server and does no work of its own: it sends the
 * greeting, does the handshake and the login check, answers pings, then plays a script of server frames and prints
 * every frame the client sends. Listens on 127.0.0.1 only and serves each connection in its own thread.
 *
 * Usage: java stubs/mxserver/MxServerStandIn.java --port N --script F
 *        [--user U --password P] [--appuser U2 --apppassword P2] [--token T] [--tokens F]
 *        [--greeting G] [--notice N] [--pongs K] [--sessions "T S..."]
 * The login is accepted when USR/PWD equal --user/--password (default "user"/"password"), the client's "-k<user>:<pwd>"
 * equals --appuser:--apppassword (none expected when --appuser is not given) and its TKN: equals --token (likewise).
 * With --tokens F (the file where the sign-in stand-in of stubs/aspservice writes the tokens it issues, one a line),
 * a TKN: listed in F is accepted, as a server farm's session token, in place of USR/PWD and --token.
 * --sessions "T1 S1 T2 S2..." lists the server-side sessions (token, state: SI! recoverable, DEL to delete, NO!) in MX_CONVALIDA_SESSIONI.
 * --greeting sends G (its "\n" a line break) as the greeting instead of the usual one; --notice sends N as the version
 * notice (empty by default: versions compatible); --pongs answers only the first K pings (all by default).
 *
 * Script (UTF-8 text), one command per line; '#' starts a comment line:
 *   CAT CMD ITEM...   one server frame. An ITEM is a byte (decimal, or 0xHH), "text" (bytes in Cp1252, the client's
 *                     character code; escapes \" \\ \n \xHH), L"text" (its length as one byte, then the text), N*B (byte B
 *                     N times), w16:N (2 bytes, big-endian) or w32:N (4 bytes, big-endian).
 *                     The frame goes out as 1B CAT LEN CMD ITEM..., LEN = 1 + payload bytes (1B CAT|80 LENHI LENLO
 *                     when LEN > 255), as MParser._rm() reads it.
 *   + ITEM...         adds its items to the frame of the line before (comment lines may stand between).
 *   wait N            wait until the client has sent N frames since the previous wait (or the login); pings not counted.
 *   sleep MS          pause.
 *   close             ends the output to the client (it reads the end of the stream), as a server that goes away.
 * At the end of the script the connection stays open (frames are still printed and pings answered) until the client
 * closes it. Output: "C> type len | hex | text" for client frames, "S> ..." for frames sent.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;

public class MxServerStandIn {
    static final Charset CP = Charset.forName("windows-1252");
    static final Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        if (!opt.containsKey("script")) { System.err.println("usage: --port N --script F [--user U --password P --appuser U2 --apppassword P2 --token T]"); System.exit(2); }
        List<String> script = Files.readAllLines(Path.of(opt.get("script")));
        for (String l : script) if (!l.isBlank() && !l.trim().matches("(#|wait |sleep |close).*")) parse(l); // syntax check
        int port = Integer.parseInt(opt.getOrDefault("port", "9000"));
        try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            log("listening on 127.0.0.1:" + port);
            while (true) {
                Socket accepted = ss.accept();
                new Thread(() -> {
                    try (Socket s = accepted) {
                        log("client connected from " + s.getRemoteSocketAddress());
                        new Conn(s, script).run();
                    } catch (Exception e) {
                        log("connection error: " + e);
                    }
                    log("client disconnected");
                }).start();
            }
        }
    }

    static synchronized void log(String s) { System.out.println(s); System.out.flush(); }

    /** The bytes of a frame line or of a "+" line (category, command and payload; 1B and length are added on sending). */
    static byte[] parse(String line) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String l = line.trim();
        for (int i = l.startsWith("+") ? 1 : 0; i < l.length(); ) {
            char c = l.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            if (c == '"' || l.startsWith("L\"", i)) { // "text", or L"text" with its length byte first
                ByteArrayOutputStream t = b;
                if (c == 'L') { b = new ByteArrayOutputStream(); i++; }
                for (i++; i < l.length() && l.charAt(i) != '"'; i++) {
                    char d = l.charAt(i);
                    if (d == '\\' && i + 1 < l.length()) {
                        d = l.charAt(++i);
                        if (d == 'n') d = '\n';
                        else if (d == 'x') { b.write(Integer.parseInt(l.substring(i + 1, i + 3), 16)); i += 2; continue; }
                    }
                    b.writeBytes(String.valueOf(d).getBytes(CP));
                }
                if (i++ >= l.length()) throw new IllegalArgumentException("unclosed quote: " + line);
                if (t != b) { t.write(b.size()); t.writeBytes(b.toByteArray()); b = t; }
                continue;
            }
            int j = i;
            while (j < l.length() && l.charAt(j) != ' ' && l.charAt(j) != '\t') j++;
            String w = l.substring(i, j);
            i = j;
            if (w.startsWith("w16:")) { int v = Integer.decode(w.substring(4)); b.write(v >> 8); b.write(v); }
            else if (w.startsWith("w32:")) { long v = Long.decode(w.substring(4)); for (int k = 24; k >= 0; k -= 8) b.write((int) (v >> k)); }
            else if (w.contains("*")) { for (int n = Integer.parseInt(w.replaceAll("\\*.*", "")); n > 0; n--) b.write(Integer.decode(w.replaceAll(".*\\*", ""))); }
            else {
                int v = Integer.decode(w);
                if (v < 0 || v > 255) throw new IllegalArgumentException("not a byte: " + w + " in: " + line);
                b.write(v);
            }
        }
        if (b.size() < 2 && !l.startsWith("+")) throw new IllegalArgumentException("a frame needs category and command: " + line);
        return b.toByteArray();
    }

    static String show(byte[] d, int from) {
        StringBuilder h = new StringBuilder(), t = new StringBuilder();
        for (int i = from; i < d.length; i++) {
            int v = d[i] & 255;
            h.append(String.format("%02X ", v));
            t.append(v >= 32 && v != 127 ? new String(d, i, 1, CP) : ".");
        }
        return h.toString().trim() + " | " + t;
    }

    static class Conn {
        final Socket s;
        final List<String> script;
        final OutputStream out;
        int received, mark, pongs; // client frames counted for "wait"; pongs sent
        boolean loggedIn, closed;

        Conn(Socket s, List<String> script) throws IOException {
            this.s = s;
            this.script = script;
            out = new BufferedOutputStream(s.getOutputStream());
        }

        /** Writes cat, cmd, payload as one frame, framed as MParser._rm() reads it. */
        void frame(byte[] f) throws IOException {
            int cat = f[0] & 255, len = f.length - 1; // command + payload
            synchronized (out) {
                out.write(27);
                if (len <= 255) { out.write(cat); out.write(len); }
                else { out.write(cat | 128); out.write(len >> 8); out.write(len & 255); }
                out.write(f, 1, len);
                out.flush();
            }
            log("S> " + cat + " " + len + " | " + show(f, 1));
        }

        void frame(int cat, int cmd, String payload) throws IOException {
            byte[] p = payload.getBytes(CP), f = new byte[p.length + 2];
            f[0] = (byte) cat;
            f[1] = (byte) cmd;
            System.arraycopy(p, 0, f, 2, p.length);
            frame(f);
        }

        void run() throws Exception {
            InputStream in = new BufferedInputStream(s.getInputStream());
            synchronized (out) { // greeting, unframed, ended by 0x01 (MParser.run / updateMxServerInfo)
                out.write((opt.getOrDefault("greeting", "Stand-in application server\nStandIn: V1.0.0.0 Linux").replace("\\n", "\n") + "\u0001").getBytes(CP));
                out.flush();
            }
            log("S> greeting");
            try {
                while (true) {
                    int b = in.read();
                    if (b < 0) break;
                    if (b != 27) { log("C> stray byte " + String.format("%02X", b)); continue; }
                    int type = in.read(), len;
                    if (type < 128) len = in.read();
                    else { type -= 128; len = in.read() * 256 + in.read(); }
                    byte[] body = in.readNBytes(Math.max(len, 0));
                    if (len < 0 || body.length < len) break;
                    log("C> " + type + " " + len + " | " + show(body, 0));
                    handle(type, body);
                }
            } finally {
                synchronized (this) { closed = true; notifyAll(); }
            }
        }

        void handle(int type, byte[] body) throws IOException {
            int cmd = body.length > 0 ? body[0] & 255 : -1;
            if (type == 2 && cmd == 2) { if (body.length > 1 && body[1] == 'a') pong(); return; } // MX_PING
            if (type == 2 && cmd == 11 && !loggedIn) { hello(); return; }         // client MX_HELLO (_wSR)
            if (type == 2 && cmd == 10 && !loggedIn) { login(body); return; }     // login string (_au)
            synchronized (this) { if (loggedIn) { received++; notifyAll(); } }
        }

        // ---- handshake: the only frames written in the code ----

        void hello() throws IOException {
            frame(2, 11, "");      // MX_HELLO [11, text]: text empty
            frame(127, 32, opt.getOrDefault("notice", "") + "\0"); // ESC_NOTIFICA_VERSIONI [32, string0]: empty = versions compatible
            frame(2, 12, opt.getOrDefault("sessions", "").replaceAll("(\\S+)\\s+(\\S+)\\s*", "$1\u0001$2\u0001")); // MX_CONVALIDA_SESSIONI [12, {token string1, state string1} x n]
        }

        void pong() throws IOException {
            if (pongs++ < Integer.parseInt(opt.getOrDefault("pongs", "" + Integer.MAX_VALUE))) frame(2, 2, "b"); // MX_PING [2, 'b']: the pong
            else log("   ping not answered (--pongs)");
        }

        void login(byte[] body) throws IOException {
            Map<String, String> f = new HashMap<>();
            for (String p : new String(body, 1, body.length - 1, CP).split("\u0001"))
                if (p.length() >= 4 && p.charAt(3) == ':') f.put(p.substring(0, 3), p.substring(4));
            String cmd = f.getOrDefault("CMD", ""), app = null;
            int k = cmd.indexOf(" -k"), e = cmd.lastIndexOf(" -if=");
            if (k >= 0) app = cmd.substring(k + 3, e > k ? e : cmd.length());
            String wantApp = opt.containsKey("appuser") ? opt.get("appuser") + ":" + opt.getOrDefault("apppassword", "") : null;
            String msg = null;
            boolean farm = opt.containsKey("tokens") && Files.exists(Path.of(opt.get("tokens"))) && Files.readAllLines(Path.of(opt.get("tokens"))).contains(f.get("TKN"));
            if (!farm && (!opt.getOrDefault("user", "user").equals(f.get("USR")) || !opt.getOrDefault("password", "password").equals(f.get("PWD"))))
                msg = "Utente o password errati";
            else if (!Objects.equals(wantApp, app)) msg = "Utente applicativo errato";
            else if (!farm && !Objects.equals(opt.get("token"), f.get("TKN"))) msg = "Gettone server farm errato";
            log("   login " + (msg == null ? "accepted" : "refused: " + msg));
            frame(2, 10, (msg == null ? "\u0001\u0000OK" : "\u0000\u0000" + msg) + "\u0001"); // MX_LOGIN_PASSWORD: risp, separator, message, 01
            if (msg != null) return;
            synchronized (this) { loggedIn = true; mark = received; }
            Thread t = new Thread(this::play);
            t.setDaemon(true);
            t.start();
        }

        void play() {
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream(); // the frame being built
                for (String line : script) {
                    String l = line.trim();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    if (l.startsWith("+")) { f.writeBytes(parse(l)); continue; }
                    if (f.size() > 0) frame(f.toByteArray());
                    f.reset();
                    String[] w = l.split("\\s+");
                    if (w[0].equals("sleep")) Thread.sleep(Long.parseLong(w[1]));
                    else if (w[0].equals("close")) { s.shutdownOutput(); log("   output closed"); }
                    else if (w[0].equals("wait")) {
                        int n = Integer.parseInt(w[1]);
                        synchronized (this) {
                            while (!closed && received < mark + n) wait();
                            if (closed) return;
                            mark = received;
                        }
                    } else f.writeBytes(parse(l));
                }
                if (f.size() > 0) frame(f.toByteArray());
                log("   end of script");
            } catch (Exception e) {
                if (!s.isClosed()) log("script stopped: " + e);
            }
        }
    }
}
