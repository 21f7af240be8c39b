/*
 * A dialog that loads the attachment list of one task from the server and shows it through an
 * AttachmentDownloadAdapter, with buttons to download all and to close. onCreateView reads the
 * task directory and task reference from the arguments, builds the local download path, binds the
 * views and sends the list request. The request's success callback parses the answer, gives every
 * attachment the local path and installs a new adapter, so the download-all button relies on that
 * adapter having been set.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AttachmentDownloadFragment extends DialogFragment {

    private static final String LOGTAG = AttachmentDownloadFragment.class.getName();
    /**
     * The task directory name becomes the last folder of the local path; the task reference is
     * sent with the list request.
     */
    public static final String BUNDLE_TASK_DIR_NAME = "taskDirName";
    public static final String BUNDLE_TASK_ID_REF = "taskIdRef";
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.downloadAllButton)
    Button downloadButton;

    private AttachmentDownloadAdapter adapter;
    /**
     * Starts empty and is replaced by the parsed list; an empty or missing server answer returns
     * it unchanged.
     */
    List<AttachmentInfo> attachmentList = new ArrayList<>();
    private String filePath;
    private String taskIdRef;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                             ViewGroup container,
                             @Nullable
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Android needs window features requested before the dialog's content is set, so this
        // comes before the view is returned.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Without arguments, filePath and taskIdRef stay null.
        if (getArguments() != null) {
            initFilePath(getArguments().getString(BUNDLE_TASK_DIR_NAME));
            taskIdRef = getArguments().getString(BUNDLE_TASK_ID_REF);
        }

        View v = inflater.inflate(R.layout.attachment_download_fragment, container, false);
        ButterKnife.bind(this, v);

        // Must follow ButterKnife.bind, since initList uses the bound list view.
        initList();
        // Visibility follows attachmentList at this moment; the request callback sets it again
        // for the list it gets.
        if (attachmentList.size() == 0) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @OnClick(R.id.closeButton)
    void onCloseClicked() {
        dismiss();
    }

    @OnClick(R.id.downloadAllButton)
    void onDownloadAllButtonClicked() {
        downloadAll();
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Phones get a plain dialog in the full-screen style; other devices get the default
        // DialogFragment dialog.
        if (AppStatus.getInstance().isPhone()) {
            return new Dialog(getActivity(), R.style.fullScreenDialog);
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
    }

    private void initList() {
        this.list.setLayoutManager(new LinearLayoutManager(getContext()));
        requestAttachments();
    }


    private void initFilePath(String taskDir) {
        // For taskDir "t1" the result is "<downloads dir>/Farmpilot/<task set name>-<task set
        // id>/t1/"; the trailing slash lets file names be appended directly.
        filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        filePath += "Farmpilot/";
        filePath += AppStatus.getTaskSetName() + "-" + AppStatus.getInstance().getTaskSetId() + "/";
        filePath += taskDir + "/";
    }

    private void requestAttachments() {
        // requests the list of attachments of the task and shows it in the list
        ServerConnector.OnResultRecivedListener listener = new ServerConnector.OnResultRecivedListener() {

            @Override
            public void onSuccess(String eventname, String event, String result) {
                try {
                    List<AttachmentInfo> list = getAttachmentListFromEventResultList(result);
                    adapter = new AttachmentDownloadAdapter(list);
                    AttachmentDownloadFragment.this.list.setAdapter(adapter);
                    downloadButton.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String eventname, String event, String result) {
            }
        };

        // The request blocks the UI until it is answered; onFailure does nothing, so the list then
        // keeps no adapter.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetMeasureFileData(taskIdRef),
                listener, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    private List<AttachmentInfo> getAttachmentListFromEventResultList(String eventresult) {
        // Null, an empty string or "[[]]" count as no attachments and return the current list
        // without parsing.
        if (eventresult == null || eventresult.equals("") || eventresult.equals("[[]]")) {
            return attachmentList;
        }
        Type targetClass = new TypeToken<ArrayList<AttachmentInfo>>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        // Registering the deserializer for ArrayList<AttachmentInfo> makes Gson parse each array
        // element as an AttachmentInfo.
        builder.registerTypeAdapter(targetClass, new AttachmentDeserializer());
        Gson gson = builder.create();
        attachmentList = gson.fromJson(eventresult, targetClass);
        for (AttachmentInfo attachmentInfo : attachmentList) {
            // Every attachment gets the same local directory; the adapter's constructor and all
            // file operations append the image file name to it.
            attachmentInfo.setFilePath(filePath);
        }
        return attachmentList;
    }

    private void openDownloadDir() {
        // If no app handles the open intent, the error is logged and a toast is shown instead.
        Uri selectedUri = Uri.parse(this.filePath);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setDataAndType(selectedUri, "resource/folder");

        try {
            MainActivity.getInstance().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.attachment_open_dir_button_error_text), Toast.LENGTH_LONG).show();
        }
    }

    private void downloadAll() {
        // The adapter starts a request for each attachment still in AVAILABLE state.
        this.adapter.downloadAll();
    }

}
