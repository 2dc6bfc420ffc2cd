package net.brileria.mobiledesk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The connection screen's session side, in a JVM of its own: a re-created Activity and Back, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ConnectionScreenTest {

    @Test
    public void rotationKeepsTheSessionAndBackLeavesTheTileMenuOnTop() throws Exception {
        String script = new String(Files.readAllBytes(new File("stubs/mxserver/example.script").toPath()), StandardCharsets.UTF_8)
                + "\n125 59 1 w32:2 0 \"menu\"\n"; // after the client's next frame: the tile menu, a view on the stack
        try (StandIn s = new StandIn(script)) {
            Host host = Host.start();
            for (String step : new String[] {"tap Live", "type Indirizzo = 127.0.0.1", "type Porta = " + s.port, "tap Conferma",
                    "type Utente sistema operativo = user", "type Password sistema operativo = password", "tap Connetti"})
                host.step(step);
            until(host, () -> MScreen.getLayout().getVisibility() == View.VISIBLE && host.windows().size() == 1);
            RuntimeEnvironment.setQualifiers("+land");
            host.activity = host.controller.configurationChange().visible().windowFocusChanged(true).get(); // the system shows the new window
            host.idle();
            assertEquals(MScreen.getLayout(), ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0));
            host.touch(MScreen.getCanvas(), false); // the same connection takes the tap
            until(host, () -> MobileDeskActivity.m_CurrentView instanceof MWebView);
            host.step("key Back"); // the tile menu refuses Back: it stays
            assertEquals("[Menu]", host.screenTexts().toString());
            assertEquals(1, s.lines().stream().filter(l -> l.startsWith("client connected")).count());
        }
    }

    static void until(Host host, java.util.function.BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); host.waitMs(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + host.screenTexts());
    }
}
