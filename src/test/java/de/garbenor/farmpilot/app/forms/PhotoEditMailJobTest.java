/*
 * Takes a photo through a camera activity registered for image capture, draws on it in the edit
 * dialog, adds a remark and saves. It then checks that the app starts a send intent for the mail
 * address set in preferences. The test writes the picture itself to the output URI named by the
 * capture intent and returns the result to the activity. Mailing is switched on in preferences
 * before the app starts.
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
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.measureform.MeasureFormSignatureView;
import de.garbenor.farmpilot.app.photo.EditPhotoDialogFragment;
import de.garbenor.farmpilot.app.photo.CapturePhotoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.FileOutputStream;

@RunWith(AppTestRunner.class)
public class PhotoEditMailJobTest {

    /** A photo drawn on in the edit dialog is stored with the drawing and, with mailing on, handed to a mail app for the set address. */
    @Test
    public void aPhotoDrawnOnIsMailedToTheSetAddress() throws Exception {
        // Both preferences are committed before startLoggedIn, so they are in place when the app
        // starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_general_send_pictures_by_mail_enabled", true)
                .putString("pref_key_general_send_pictures_by_mail_adress", "office@example.org").commit();
        AppHost host = FormJobs.startLoggedIn();
        // Permissions are granted and an activity accepting ACTION_IMAGE_CAPTURE is registered, so
        // the photo button has a camera to start.
        FormJobs.installCamera(host);

        Intent capture = FormJobs.tapPhotoButton(host);
        // The app named this URI for the picture; the test writes a green 640×480 PNG to its path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null data: the app must find the picture at its own output URI.
        shadowOf(host.activity()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> fragment(host, CapturePhotoDialogFragment.class) != null
                && fragment(host, CapturePhotoDialogFragment.class).getView() != null, 5000));
        Fragment photo = fragment(host, CapturePhotoDialogFragment.class);
        // the dialog works on its resized copy of the picture
        java.io.File shown = new java.io.File((String) readField(photo, "imagePath"));
        long before = shown.length();

        photo.getView().findViewById(R.id.editImageButton).performClick();
        assertTrue(host.runUntil(() -> fragment(host, EditPhotoDialogFragment.class) != null
                && ((androidx.fragment.app.DialogFragment) fragment(host, EditPhotoDialogFragment.class)).getDialog() != null, 5000));
        android.app.Dialog editor = ((androidx.fragment.app.DialogFragment) fragment(host, EditPhotoDialogFragment.class)).getDialog();
        MeasureFormSignatureView pen = FormJobs.find(editor.getWindow().getDecorView(), MeasureFormSignatureView.class);
        long t = android.os.SystemClock.uptimeMillis();
        // One stroke from (10,20) through (120,60) to (200,30), with a shared down time.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 30, 0));
        FormJobs.clickText(editor.getWindow().getDecorView(), host.app.getString(R.string.alertOk));
        assertTrue(host.runUntil(() -> !editor.isShowing(), 5000));
        // A changed length shows the drawing was written into the same file the dialog shows.
        assertTrue(shown.length() != before);

        ((EditText) photo.getView().findViewById(R.id.editTextRemarkId)).setText("Wet corner");
        FormJobs.clickText(photo.getView(), host.app.getString(R.string.dialog_result_save_button));
        // With mailing on, saving starts ACTION_SEND directly, not wrapped in another intent.
        Intent mail = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Wet corner", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment must be the edited file, compared by path.
        assertEquals(shown.getPath(), mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
    }

    /**
     * Looks only at fields declared by the object's own class, not its superclasses; a missing
     * name throws NoSuchFieldException.
     */
    private static Object readField(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns the first fragment of the type in the activity's support fragment manager, or null.
     */
    private static Fragment fragment(AppHost host, Class<?> type) {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }
}
