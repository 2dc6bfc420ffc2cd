package net.brileria.mobiledesk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test host (not part of the app): runs the application-server stand-in of stubs/mxserver as its own
 * process on a free loopback port, with a script, and keeps every line that it prints.
 */
public class StandIn implements AutoCloseable {
    public final int port;
    private final Process process;
    private final List<String> lines = new ArrayList<>();
    private boolean ended;

    /** Starts the stand-in on the script text; options are the stand-in's own (--user U, ...). */
    public StandIn(String script, String... options) throws Exception {
        this("stand-in", freePort(), mxServer(script, options), "listening on");
    }

    private static List<String> mxServer(String script, String... options) throws Exception {
        File file = File.createTempFile("script", ".txt");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/mxserver/MxServerStandIn.java", "--port", "", "--script", file.getPath()));
        command.addAll(Arrays.asList(options));
        return command;
    }

    /** Runs the command (its "--port" followed by an empty value gets the port) until it prints ready. */
    protected StandIn(String name, int port, List<String> command, String ready) throws Exception {
        this.port = port;
        int p = command.indexOf("--port");
        if (p >= 0 && command.get(p + 1).isEmpty()) command.set(p + 1, "" + port);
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
                    + (port == 53 ? " (is 127.0.0.1:53 taken by another name server?)" : "") + ": " + lines());
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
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

    public List<String> lines() {
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
