/*
 * Walks the photo flow from task details: a tap on the photo button sends an image capture intent,
 * the test plays the camera by writing a JPEG to the requested output path and returning OK, and
 * the capture dialog then opens. After a remark is typed and the dialog is saved, the test
 * server's attachment list must gain one entry. That entry must carry the remark as its title, the
 * task shown in details as its task reference, and the JPEG bytes. Private fields of the server's
 * record are read through reflection.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.photo.CapturePhotoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(AppTestRunner.class)
public class PhotoJobTest {

    @Test
    public void photoFromTaskDetailsIsSentWithItsRemark() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        FormJobs.installCamera(host);

        Intent capture = FormJobs.tapPhotoButton(host);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its picture where it was asked to, then reports OK.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A plain 640 x 480 green bitmap is enough, since the test checks only that JPEG bytes
        // arrive, not the image content.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        // The picture goes to the path of the EXTRA_OUTPUT uri because the app reads the photo
        // from there, not from the result intent, which is passed as null below.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host.activity()).receiveResult(capture, Activity.RESULT_OK, null);
        // Both conditions are needed: the fragment can be registered before its view is inflated,
        // and findViewById below would then hit a null view.
        assertTrue(host.runUntil(() -> dialog(host) != null && dialog(host).getView() != null, 5000));

        List<Object> attachments = AppHost.serverField("attachments");
        // The count before saving marks where the new attachment will land, so entries from
        // earlier activity are ignored and index `before` is this photo.
        int before = attachments.size();
        ((EditText) dialog(host).getView().findViewById(R.id.editTextRemarkId)).setText("Wet corner");
        FormJobs.clickText(dialog(host).getView(), host.app.getString(R.string.dialog_result_save_button));
        assertTrue(host.runUntil(() -> attachments.size() > before, 20000));
        Object photo = attachments.get(before);
        assertEquals("Wet corner", field(photo, "title"));
        assertEquals(de.garbenor.farmpilot.app.tasks.TaskHandler.getInstance().getTaskDisplayedInDetails().getIdRef(), field(photo, "taskIdRef"));
        byte[] jpeg = (byte[]) field(photo, "content");
        // Java bytes are signed, so 0xFF reads as -1; masking with 0xff gives 255 before
        // comparing. 0xFF 0xD8 is the JPEG start-of-image marker, and the length check rules out
        // an empty or stub payload.
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    /**
     * Scans the activity's fragments for the capture dialog and returns null while none is
     * attached, which is what the wait above polls for.
     */
    private static Fragment dialog(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CapturePhotoDialogFragment) return f;
        }
        return null;
    }

    /**
     * getDeclaredField sees only fields declared on the record's own class, not inherited ones;
     * setAccessible lets the test read private fields.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
