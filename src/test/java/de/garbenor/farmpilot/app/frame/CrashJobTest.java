/*
 * Starts the app and checks that its autorestart crash handler is installed as the default. Early
 * in the app's life a crash is handed on to the previous handler. The plain logger writes a crash
 * file to external files, stops the service and exits with status 2. A temporary security manager
 * turns that exit into a SecurityException so the test JVM survives.
 */
package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.logging.ExceptionLogger;
import de.garbenor.farmpilot.app.logging.ExceptionLoggerWithAutorestart;
import de.garbenor.farmpilot.app.service.FarmpilotService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(AppTestRunner.class)
public class CrashJobTest {

    @Test
    public void anUncaughtExceptionWritesTheCrashFileAndStopsTheService() throws Exception {
        AppHost host = new AppHost().start();
        Activity activity = host.activity();
        // Starting the app must have replaced the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionLoggerWithAutorestart);

        // Within its first 10 minutes the app hands a crash on to the handler before it.
        Throwable[] passedOn = new Throwable[1];
        // The recording lambda becomes the handler that the new logger sees as "the handler before
        // it", so passedOn shows whether the crash was handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        IllegalStateException early = new IllegalStateException("early crash");
        new ExceptionLoggerWithAutorestart(activity).uncaughtException(Thread.currentThread(), early);
        // assertSame requires the very same throwable object to be passed on, not a wrapped copy.
        assertSame(early, passedOn[0]);

        // The logger writes the crash file, stops the service and ends the process (kept from
        // ending the test JVM here).
        SecurityManager before = System.getSecurityManager();
        // Only checkExit throws; the empty checkPermission allows everything else, including
        // setSecurityManager in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exit status goes into the message, so the test can assert which code the
                // logger used.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        String exit = null;
        try {
            new ExceptionLogger(activity).uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restoring the previous manager keeps the exit block from leaking into later tests.
            System.setSecurityManager(before);
        }
        assertEquals("exit 2", exit);
        // Only files ending in "_farmpilot_exception.txt" count, and exactly one must exist, so
        // each crash writes a single file.
        File[] files = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith("_farmpilot_exception.txt"));
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.startsWith("model="));
        assertTrue(text.contains("IllegalStateException: test crash"));
        // The stopped service's component class name identifies what the logger stopped.
        assertEquals(FarmpilotService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
