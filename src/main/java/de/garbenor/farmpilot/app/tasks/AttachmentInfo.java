/*
 * Holds one attachment's metadata as parsed from the server and handles its file on disk. download
 * asks the server for the file content, parseAttachmentToFile decodes the Base64 answer and writes
 * it, openFile hands it to a viewer, and deleteFromDisk removes it along with empty parent
 * folders. setFilePath must be called before any disk method, since every path is filePath
 * followed by imageFileName, and getAttachmentFile checks that the result stays inside that
 * directory.
 */
package de.garbenor.farmpilot.app.tasks;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Holds the data of an attachment and handles its download and storage on disk
 */
public class AttachmentInfo {
    private String setId;
    private String measureDataId;
    private long imageDate;
    private String imageName;
    private LatLng position;
    private String imageFilePath;
    private String imageFileName;
    /**
     * Local directory ending with a separator, set after parsing rather than taken from the server
     * data.
     */
    private String filePath;


    public AttachmentInfo(long imageDate, String imageName, LatLng position, String imageFilePath, String imageFileName,
                          String measureDataId, String setId) {
        this.imageDate = imageDate;
        this.imageName = imageName;
        this.position = position;
        this.imageFilePath = imageFilePath;
        this.imageFileName = imageFileName;
        this.measureDataId = measureDataId;
        this.setId = setId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * resolves the attachment file and makes sure it lies inside the attachment directory
     */
    private File getAttachmentFile() throws IOException {
        // Canonical paths resolve ".." and links, so a file name such as "../x" that lands outside
        // the base directory is rejected. The appended separator keeps a sibling folder like
        // "task1b" from matching the base "task1".
        File file = new File(filePath + imageFileName);
        if (filePath != null) {
            String baseDir = new File(filePath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                throw new IOException("attachment file name outside of attachment directory: " + imageFileName);
            }
        }
        return file;
    }

    public void openFile() {
        Intent intentOpenImage = new Intent(Intent.ACTION_VIEW);
        File file;
        try {
            file = getAttachmentFile();
        } catch (IOException ex) {
            Log.e(this.getClass().getName(), "failed to open attachment:", ex);
            return;
        }
        // A content URI with a read grant lets the receiving app open the file without direct file
        // access.
        Uri fileUri = FileProvider.getUriForFile(MyApplicationContext.getInstance(),
                "de.garbenor.farmpilot.app.provider", file);
        intentOpenImage.setData(fileUri);
        intentOpenImage.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intentOpenImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity.getInstance().startActivity(intentOpenImage);
    }

    /**
     * deletes the associated file and its empty parent dirs
     */
    /*package*/ void deleteFromDisk(){
        File file;
        try {
            file = getAttachmentFile();
        } catch (IOException ex) {
            Log.e(this.getClass().getName(), "failed to delete attachment:", ex);
            return;
        }
        // The delete result is not checked; the cleanup after it only removes folders that are
        // empty.
        file.delete();
        deleteEmptyParentDirs(file);
    }

    /**
     * deletes parent and parent.parent if they are empty directories
     * @param file whose parents to delete
     */
    private void deleteEmptyParentDirs(File file) {
        // Goes up at most two levels, the task folder and then the folder above it, and stops at
        // the first one that is not empty.
        File parentFile = file.getParentFile();
        if(parentFile.isDirectory() && parentFile.list().length == 0){
            parentFile.delete();
            File parentParent=parentFile.getParentFile();
            if(parentParent.isDirectory() && parentParent.list().length == 0){
                parentParent.delete();
            }
        }
    }

    public void download(ServerConnector.OnResultRecivedListener callback, final String filename) {
        // Only the file name is sent; the answer reaches the callback, which passes it to
        // parseAttachmentToFile.
        String event = JSONUtils.createGetMeasureFile(filename);
        ServerConnector.sendEvent(event, callback, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, ServerConnector.NO_CUSTOM_TIMEOUT);
    }

    public boolean parseAttachmentToFile(String result) {
        try {
            JSONArray measureData = new JSONArray(result);
            // The answer must be a JSON array whose first element is the Base64 file content; an
            // empty string returns false without writing anything.
            if (measureData.get(0) == null || measureData.getString(0).equals(""))
                return false;
            byte[] imageBytes = Base64.decode(measureData.getString(0), Base64.DEFAULT);

            // The path check runs before mkdirs, so no folder is created for a rejected name.
            File file = getAttachmentFile();
            File dir = file.getParentFile();
            dir.mkdirs();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(imageBytes);
                fileOutputStream.flush();
            }
        } catch (Exception ex) {
            // Any failure, such as bad JSON, bad Base64, a path outside the directory or a write
            // error, is logged and returns false, which the adapter shows as ERROR.
            Log.e(this.getClass().getName(), "failed to parse GetAttachment result:", ex);
            return false;
        }
        return true;
    }

}
