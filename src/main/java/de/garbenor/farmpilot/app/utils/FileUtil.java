package de.garbenor.farmpilot.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations for the database files, e.g. moving a temp database over the productive one.
 */
public class FileUtil {

    /**
     * Returns true when the file is gone afterwards; a missing file counts as deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        return file.delete();
    }

    /**
     * Copies src over dst (an existing dst is overwritten) and deletes src only after the copy
     * succeeded. A failed copy throws and leaves src in place.
     */
    public static boolean copyAndDeleteSourceFile(File src, File dst) throws IOException {
        copyFile(src, dst);
        return deleteFile(src);
    }

    private static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
