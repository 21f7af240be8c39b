/*
 * Unit tests of how AttachmentInfo writes a downloaded attachment below the app's cache directory
 * and removes it again. attachment() builds the info for task TSK1 with dir as its file path.
 * result() wraps text as a one-element JSON array holding base64, the form that
 * parseAttachmentToFile reads. The tests cover a normal write and delete, a file name that climbs
 * out of dir, and an empty answer.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** How a downloaded attachment (GetMeasureFile: [base64]) becomes a file in the task's directory. */
@RunWith(AppTestRunner.class)
public class AttachmentFileTest {

    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Farmpilot/Set-1/1-Field-TSK1");

    private AttachmentInfo attachment(String fileName) {
        AttachmentInfo info = new AttachmentInfo(0, "Notes", null, "1/TSK1/" + fileName, fileName, "TSK1", "1");
        // The trailing slash is kept because the file name is appended to this path.
        info.setFilePath(dir.getAbsolutePath() + "/");
        return info;
    }

    private static String result(String content) {
        // For example, "row 1" becomes ["cm93IDE="].
        return "[\"" + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "\"]";
    }

    @Test
    public void theDecodedContentIsWrittenAndDeletedWithItsEmptyDirectories() throws Exception {
        AttachmentInfo info = attachment("notes.txt");
        assertTrue(info.parseAttachmentToFile(result("row 1")));
        assertArrayEquals("row 1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "notes.txt").toPath()));
        info.deleteFromDisk();
        // Deleting the only file removes the file and also the emptied task directory and the set
        // directory above it.
        assertFalse(dir.exists());
        assertFalse(dir.getParentFile().exists());
    }

    @Test
    public void aFileNameLeadingOutOfTheDirectoryIsRefused() {
        // Resolved against dir, "../../escaped.txt" would land in the Farmpilot directory, two
        // levels up; the refusal must return false and leave no file there.
        assertFalse(attachment("../../escaped.txt").parseAttachmentToFile(result("x")));
        assertFalse(new File(dir.getParentFile().getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void anEmptyAnswerWritesNothing() {
        // An empty base64 string in the array yields false, and no empty file is created.
        assertFalse(attachment("empty.txt").parseAttachmentToFile("[\"\"]"));
        assertFalse(new File(dir, "empty.txt").exists());
    }
}
