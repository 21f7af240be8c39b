package de.garbenor.farmpilot.app.logging;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import de.garbenor.farmpilot.app.utils.TimerUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Util to create Heapdumps. Can be used for anaylsis of the memory usage.
 *
 * Each heapdump will be stored in a hprof file in the app's external files directory.
 */
public class Heapdumper {

    private static final String TAG = Heapdumper.class.getName();
    /**
     * Set before the worker thread starts and cleared when it ends, so a second mock dump is not
     * started meanwhile.
     */
    private static boolean mockHeapdumpRunning = false; // that only one mock heapdump is running in background.

    /**
     * Creates a heap dumb, storing it in the local device storage.
     * Name of the dump is the current time followed by _farmpilot_exception.hprof.
     * @param context wherein storage is inited.
     */
    public static void createHeapDumpWithTimeformat(Context context) {
        // App-specific external storage; files here are removed with the app.
        File dir = new File(context.getExternalFilesDir(null).getAbsolutePath());

        if(!dir.exists()) {
            dir.mkdirs();
        }

        // Uses the same timestamp format as the crash text files from ExceptionLogger.
        final String timeFormat = "yy.MM.dd-HH.mm.ss";
        final SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
        final String filename = sdf.format(new Date());

        try {
            android.os.Debug.dumpHprofData(dir.getAbsolutePath() + "/" + filename + "_farmpilot_exception.hprof");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Creates a heap dumb, storing it in the local device storage.
     * Name of the dump is farmpilot_mock_heapdump.hprof.
     * just to test, that generating a dump does not make the app crash.
     * @param context wherein storage is inited.
     */
    public static void createMockHeapDump(Context context) {
        File dir = new File(context.getExternalFilesDir(null).getAbsolutePath());

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir.getAbsolutePath() + "/farmpilot_mock_heapdump.hprof");

        try {
            android.os.Debug.dumpHprofData(file.getAbsolutePath());
            // The dump only shows that writing succeeds; it is deleted at once so it takes no
            // storage.
            if (file.exists() && file.canWrite()){
                file.delete();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Will create a mock heap dump in background, if the current free heap memory fraction is smaler then 10%.
     * At most one background worker thread runs the heap dump generation at a time.
     *
     * The heap dump file will be stored in the directory for external storage that is automatically deleted once the app is deleted.
     */
    public static void createMockHeapDumpInBackgroundIfLowOnMemory(final Context context){
        // The memory check runs first; a running dump only blocks a new one when memory is low.
        if (isLowOnMemory() && !mockHeapdumpRunning) {
            Log.e(TAG, "Creating Mock Heap Dump!");
            mockHeapdumpRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TimerUtil.logTime("MOCK HEAP DUMP START");
                    createMockHeapDump(context);
                    TimerUtil.logTime("MOCK HEAP DUMP END");
                    // Clearing the flag lets the next low-memory call start another dump.
                    mockHeapdumpRunning = false; // there can be only one heap dump runner at the time.
                }
            }).start();
        }
    }

    /**
     * Compares the memory still available up to the heap's upper limit from maxMemory to that limit.
     * Example: 4 MB free of 64 MB is 6.25%, below 10%, so memory counts as low.
     */
    private static boolean isLowOnMemory(){
        final float freeMemoryFractionTreshold = 10.0f / 100;
        final long maxMemoryByte = Runtime.getRuntime().maxMemory();
        final long freeMemoryByte = maxMemoryByte - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        final float freeMemoryFraction = ((float) freeMemoryByte / maxMemoryByte);
        return freeMemoryFraction < freeMemoryFractionTreshold;
    }
}
