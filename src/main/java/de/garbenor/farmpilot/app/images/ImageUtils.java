/*
 * Decodes, scales, rotates, saves and Base64-encodes bitmaps, and starts the camera app so it
 * writes a photo into a new file in the public Pictures directory. captureImage requests any
 * missing camera and storage permissions, then calls startCaptureImage. startCaptureImage names
 * the file from the task shown in details and launches the camera under request code
 * CAMERA_REQUEST_IMAGE_CAPTURE_ID. It also records the file path and task id in static fields. The
 * code that handles the camera result reads them back through the getters and
 * writeImageRotationInMatrix, so each new capture overwrites the previous values.
 */
package de.garbenor.farmpilot.app.images;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.utils.LogingUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getCanonicalName();

    public final static int CAMERA_REQUEST_IMAGE_CAPTURE_ID = 999;
    /**
     * Set together with pathToLastCapturedImage just before the camera is launched, and kept until
     * the next capture replaces both.
     */
    private static String taskIdOfLastCapturedImage;
    private static String pathToLastCapturedImage;

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * size. Example: 4000x3000 with a request of 1000x750 gives halves of 2000x1500. The loop
     * doubles to 2, then to 4, and stops at 8 because 2000/8 is below 1000, so the result is 4 and
     * the decoded bitmap is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits inside the request keeps a sample size of 1, so it is never
        // upscaled.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize can work from the real dimensions before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This flag must be reset, or the second decodeFile would again return no bitmap and only
        // measure the file.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Writes lossless PNG, so the quality argument 100 has no effect on the output. Errors are
     * only printed, and the caller gets no signal that the file was not written.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static void captureImage(final Activity activity, final String taskId) {
        boolean isGrantedCameraPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        boolean isGrantedWritePermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        boolean isGrantedReadPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // An empty array only serves as the type hint for toArray, which allocates an array of the
        // right length.
        String[] permissions = { };
        List<String> permissionsRequiringGrant = new ArrayList<>();

        if (!isGrantedCameraPermission) {
            permissionsRequiringGrant.add(Manifest.permission.CAMERA);
        }
        if (!isGrantedWritePermission) {
            permissionsRequiringGrant.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!isGrantedReadPermission) {
            permissionsRequiringGrant.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // The library is asked only for the permissions not yet granted; with all three already
        // granted the camera starts at once.
        if (permissionsRequiringGrant.size() > 0) {
            permissions = permissionsRequiringGrant.toArray(permissions);

            Permissions.check(activity, permissions, "", null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    startCaptureImage(activity, taskId);
                }
                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                }
            });
        }else {
            startCaptureImage(activity, taskId);
        }
    }

    private static void startCaptureImage(Activity activity, String taskId) {
        Intent capturedImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE the method returns silently, with no
        // message and no stored path.
        if (capturedImageIntent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }

        File newImageFile = null;
        try {
            // The path and task id are stored before the camera starts, because the camera app
            // writes to this file and the result handler has to find it afterwards.
            newImageFile = createNewImageFile();
            taskIdOfLastCapturedImage = taskId;
            pathToLastCapturedImage = newImageFile.getAbsolutePath();

        } catch (IOException ex) {
            showErrorMessageNoCamera();
        }
        if (newImageFile != null) {

            // EXTRA_OUTPUT makes the camera app write the full-size photo into this file instead
            // of returning a thumbnail in the result intent.
            capturedImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newImageFile));
            StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(vmBuilder.build());

            activity.startActivityForResult(capturedImageIntent, CAMERA_REQUEST_IMAGE_CAPTURE_ID);
        }
    }

    private static void showErrorMessageNoCamera() {
        String messageTitle = MyApplicationContext.getInstance().getResources().getString(R.string.alertError);
        String messageText = MyApplicationContext.getInstance().getResources().getString(R.string.alertNoCamera);
        String messageOkButton = MyApplicationContext.getInstance().getResources().getString(R.string.alertOk);
        // The broadcast takes a deadline date as its first argument; an empty string is passed
        // because this alert has none.
        String emptyDeadlineDate = "";

        AppLocalBroadcaster.broadcastShowAlertIntent(emptyDeadlineDate, messageTitle, messageText, false,
                messageOkButton, "");
    }

    /**
     * Returns null both for a missing file and for any exception while decoding. decodeFile itself
     * also yields null for a file it cannot decode.
     */
    public static Bitmap loadFromFile(final String aFileName) {
        try {
            File path = new File(aFileName);

            if (!path.exists()) {
                // NULL zurückgeben, wenn es kein Bild gibt
                return null;
            } else {
                return BitmapFactory.decodeFile(aFileName);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file goes to the root of external storage, not to the farmpilot Pictures folder used for
     * camera captures. It returns the full path, or null after logging a failure.
     */
    public static String saveToFile(final Bitmap aBitmap) {
        String fileName = getExternalStorageDirectory()
                + File.separator
                + getNewImageFileName();

        try (FileOutputStream out = new FileOutputStream(fileName)) {
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Flushing inside try-with-resources makes sure the data is written before the path is
            // returned; the stream is closed automatically afterwards.
            out.flush();
            return fileName;
        } catch (Exception e) {
            Log.e(ImageUtils.class.getName(), e.getMessage(), e);
            return null;
        }
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static File createNewImageFile() throws IOException {
        String imageFileName = getNewImageFileName();

        if (imageFileName == null || imageFileName.isEmpty()) {
            Log.e(LogingUtils.getHyperLinkForFileName(TAG), "createNewImageFile(): Error: File not created");
            return null;
        }

        File storageDir = createAndGetImageDirectory();
        return new File(storageDir, imageFileName);
    }

    private static String getNewImageFileName() {
        // The file name uses the task shown in details, not the taskId handed to captureImage, so
        // the two can differ.
        Task selectedTask = TaskHandler.getInstance().getTaskDisplayedInDetails();

        // The second-level timestamp makes names unique only if two images of the same task are
        // not created within the same second. Otherwise the new file replaces the older one.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName;
        if (selectedTask != null) {
            AppStatus appStatus = AppStatus.getInstance();
            // The name begins with a separator. new File(parent, child) joins it to the directory
            // as a child path.
            imageFileName = File.separator
                    + "FMP_"
                    + appStatus.getTaskSetId()
                    + "_"
                    + selectedTask.getIdRef()
                    + "_"
                    + timeStamp
                    + ".jpg";
        }else {
            Log.e(LogingUtils.getHyperLinkForFileName(TAG), "getNewImageFileName(): Error: selectedTaskVO is NULL.");
            imageFileName = File.separator
                    + "FMP_"
                    + timeStamp
                    + ".jpg";
        }
        return imageFileName;
    }

    private static File createAndGetImageDirectory() {
        // Only the farmpilot folder itself is created with mkdir; this relies on the public
        // Pictures directory already existing.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/farmpilot");
        if (!storageDir.exists()) {
            boolean isSuccessful = storageDir.mkdir();
            if (!isSuccessful) {
                // The exception is unchecked, so it passes through the IOException catch in
                // startCaptureImage to the caller of captureImage.
                throw new IllegalStateException("Could not create directory to write image file to.");
            }
        }
        return storageDir;
    }

    public static String encodeBase64String(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Encodes as JPEG at full quality, unlike the PNG files written by saveBitmap and
        // saveToFile.
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        try {
            byteArrayOutputStream.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so receivers must accept wrapped
        // Base64.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    public static String getPathToLastCapturedImage() {
        return pathToLastCapturedImage;
    }

    public static String getTaskIdOfLastCapturedImage() {
        return taskIdOfLastCapturedImage;
    }

    /**
     * Get image (bitmap) from filePath
     * @return bitmap or null if Exception
     */
    public static Bitmap getImage(String filePath, boolean shouldBeImmutable) {
        Bitmap image = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Mutability is the inverse of the flag: passing false yields a bitmap whose pixels
            // can be changed in place.
            options.inMutable = false == shouldBeImmutable;
            image = BitmapFactory.decodeFile(filePath, options);

        } catch (Exception e) {
            Log.e(TAG, TAG + " getImage() Exception-Error: " ,e );
        }
        return image;
    }

    /**
     * Returns a scaled Bitmap
     * @param image bitmap to scale
     * @param maxSize maximum width and height of the scaled bitmap
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        // A maxSize of zero or less returns the input bitmap unchanged.
        if (maxSize > 0 && maxSize > 0) {
            int iWidth = image.getWidth();
            int iHeight = image.getHeight();
            float ratioMax = (float) maxSize / (float) maxSize;
            float ratioImg = (float) iWidth / (float) iHeight;
            int newWidth;
            int newHeight;

            // The longer side is scaled to maxSize and the other side keeps the aspect ratio,
            // truncated to an int. Example: 4000x3000 with maxSize 1024 gives ratioImg 1.333,
            // width 1024 and height 768. A 3000x4000 portrait gives height 1024 and width 768.
            if (ratioImg > ratioMax) {
                newWidth = maxSize;
                newHeight = (int) (((float) newWidth) / ratioImg);

            } else {
                newHeight = maxSize;
                newWidth = (int) (((float) newHeight) * ratioImg);
            }

            image = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        }
        return image;
    }

    /**
     * Reads the EXIF orientation of the last captured image and pre-rotates the caller's matrix,
     * for use when drawing or creating the bitmap. It must run only after startCaptureImage has
     * stored a path; with a null path, new File throws before the try can help.
     */
    public static void writeImageRotationInMatrix(Matrix matrix) {

        try {
            Uri imageUri = Uri.fromFile(new File(getPathToLastCapturedImage()));
            ExifInterface ei = new ExifInterface(imageUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = exifToDegrees(orientation);

            // Rotate image according to its EXIF orientation
            if(orientation != 0) {
                matrix.preRotate(rotation);
            }

        } catch (IOException e) {
            Log.d(ImageUtils.class.getName(), "Exception at getting image rotation " + e);
        }
    }

    /**
     * Converts an ExifInterface types into its corresponding rotation in degrees
     * @param exifOrientation EXIF orientation value
     * @return rotation in degrees, 0 for unhandled values
     */
    private static int exifToDegrees(int exifOrientation)
    {
        // Mirrored and transposed EXIF orientations are not handled and also fall through to 0.
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
