package net.brileria.mobiledesk;

import android.support.v4.content.FileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Test helper (not part of the app): a private session opened from the start against the stand-in, and polling waits. */
class Session {
    final StandIn server;
    final Host host;

    /** Plays scripts/open.script (grid, OPENPASS, IDPRODOTTO, window 0, end of update), then the named one; waits for the session screen. */
    Session(String script, String... options) throws Exception {
        newProcess();
        server = new StandIn(read("open") + read(script), options);
        host = connect(server);
        until(() -> MScreen.getCanvas() != null && MScreen.getCanvas().getWindow(0) != null
                && MScreen.getCanvas().getWindow(0).characters[1][2] == 'F' && !host.screenTexts().toString().contains("Porta: " + server.port));
    }

    /** As in a new process: statics that keep the files dir of an earlier test in this JVM (the temp and help dirs, the FileProvider's roots). */
    static void newProcess() throws Exception {
        for (String[] dir : new String[][] {{"dirTmp", "temp"}, {"dirHlp", "manuale/html"}}) {
            File made = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir[1]);
            made.mkdirs();
            Field f = MFileHandler.class.getDeclaredField(dir[0]);
            f.setAccessible(true);
            if (MobileDeskActivity.m_ApplicationContext != null) f.set(null, made.getPath() + File.separator); // else set at its class initialisation
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** From the start: untick Live, the stand-in's address and port, then the local login. */
    static Host connect(StandIn server) throws Exception {
        Host host = Host.start();
        for (String step : new String[] {"tap Live", "type Indirizzo = 127.0.0.1", "type Porta = " + server.port, "tap Conferma",
                "type Utente sistema operativo = user", "type Password sistema operativo = password", "tap Connetti"})
            host.step(step);
        return host;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/scripts/" + name + ".script")), StandardCharsets.UTF_8) + "\n";
    }

    /** Runs the main looper until the condition holds (up to 20 s). */
    void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); host.waitMs(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + host.screenTexts());
    }

    /** The client frame the stand-in printed ("C> type len | hex | text") that contains text, waiting for it. */
    String frame(String text) throws Exception {
        until(() -> server.lines().stream().anyMatch(l -> l.startsWith("C> ") && l.contains(text)));
        return server.lines().stream().filter(l -> l.startsWith("C> ") && l.contains(text)).findFirst().get();
    }

    /** Waits until some window shows the text. */
    void shows(String text) throws Exception {
        until(() -> host.screenTexts().toString().contains(text));
    }
}
