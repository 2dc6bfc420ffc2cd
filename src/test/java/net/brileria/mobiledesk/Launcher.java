package net.brileria.mobiledesk;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric and plays a steps file on it through Host; not a test (surefire's
 * default includes skip it). Run: mvn -q test -Dtest=Launcher [-Dsteps=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("steps", "");
        List<String> steps = file.isEmpty() ? Collections.<String>emptyList()
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        LiveHosts.phone(); // the phone's name server (127.0.0.1) and key stores, for the Live path
        Host host = Host.start();
        host.report("start");
        for (String step : steps) {
            if (host.ended()) break;
            if (step.trim().isEmpty() || step.trim().startsWith("#")) continue;
            System.out.println("STEP " + step.trim());
            try { host.step(step); } finally { host.report(step.trim()); }
        }
    }
}
