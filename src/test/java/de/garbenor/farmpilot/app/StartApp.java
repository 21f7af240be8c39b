package de.garbenor.farmpilot.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the replacement server, the app in its host (Robolectric) from the
 * manifest's launcher intent, the main looper for a while, then a PNG of the window under target/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().start();
        host.runUntil(() -> false, Long.getLong("start.millis", 10000L));
        System.out.println("Screenshot: " + host.screenshot("app-start.png"));
    }
}
