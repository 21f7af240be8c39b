/*
 * Follows one attachment of task TSK1 through the attachment dialog: listed, downloaded into the
 * public Download folder, opened through a content URI, deleted, and fetched again with "download
 * all". The file's expected path is built from the task set name and from the task's sequence
 * number and field description, which localDir reads from the stored task. row() returns the first
 * row's view each time it is called, so clicks always reach the row that is currently bound.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
public class AttachmentJobTest {

    /** The attachment of a task is listed, downloaded to a file, opened, deleted and downloaded again with "download all". */
    @Test
    public void attachmentIsListedDownloadedOpenedAndDeleted() throws Exception {
        // Robolectric's external storage root is set to the parent of Download, so the
        // FileProvider's external-path covers the files written here.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // As on a device, the public Download folder lies in the external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        AppHost host = TaskJobs.startWithTaskList();
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        details.findViewById(R.id.attachmentButton).performClick();
        // A one-element array lets the lambda hand the found list out, since a lambda may only
        // capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(host.runUntil(() -> {
            Fragment dialog = host.fragment(AttachmentDownloadFragment.class.getName());
            list[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.list);
            return list[0] != null && list[0].getAdapter() != null;
        }, 20000));
        assertEquals(1, list[0].getAdapter().getItemCount());
        assertEquals("Field notes", TaskJobs.rowText(list[0], 0, R.id.title));

        // The expected bytes come from the stub server's data file, so the download must match
        // them byte for byte.
        byte[] content = Files.readAllBytes(Paths.get("stubs", "server", "data", "attachments", "TSK1-field-notes.txt"));
        // The path is Farmpilot/<task set name>-1000/<sequence>-<field
        // description>-TSK1/TSK1-field-notes.txt.
        String path = "Farmpilot/" + AppStatus.getTaskSetName() + "-1000/" + localDir() + "/TSK1-field-notes.txt";
        File file = new File(downloads, path);
        row(list[0]).findViewById(R.id.downloadButton).performClick();
        // Waiting for the delete button as well as the file makes sure the row has been updated
        // before it is used again.
        assertTrue(host.runUntil(() -> file.exists() && row(list[0]).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE, 20000));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        row(list[0]).findViewById(R.id.title).performClick();
        // The click on the title starts an activity, and getNextStartedActivity hands back its
        // intent.
        Intent open = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Uri.encode with "/" allowed keeps the path separators and escapes other characters, such
        // as spaces in the field description.
        assertEquals("content://de.garbenor.farmpilot.app.provider/download/" + Uri.encode(path, "/"), open.getData().toString());

        row(list[0]).findViewById(R.id.deleteButton).performClick();
        // Checked right after the click with no wait, so deletion is expected to happen within the
        // click itself.
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, row(list[0]).findViewById(R.id.downloadButton).getVisibility());

        View all = host.fragment(AttachmentDownloadFragment.class.getName()).getView().findViewById(R.id.downloadAllButton);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        assertTrue(host.runUntil(() -> file.exists(), 20000));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private static String localDir() {
        de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task task = TaskJobs.localTask("TSK1");
        return task.getSequenceNumber() + "-" + task.getPartfield().getDescription() + "-TSK1";
    }

    private static View row(RecyclerView list) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is first read through TaskJobs.rowText.
        TaskJobs.rowText(list, 0, R.id.title);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }
}
