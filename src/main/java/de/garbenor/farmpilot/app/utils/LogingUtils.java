package de.garbenor.farmpilot.app.utils;

/**
 * Log helpers.
 */
public class LogingUtils {

    /**
     * Appends the caller's source position to the tag in the form "(File.java:123)", which logcat
     * viewers in the IDE turn into a link to that line. E.g. "ImageUtils (ImageUtils.java:229)".
     */
    public static String getHyperLinkForFileName(String tag) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length < 2 || stackTrace[1].getFileName() == null) {
            return tag;
        }
        StackTraceElement caller = stackTrace[1];
        return tag + " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }
}
