/*
 * Shows a list of attachments in a RecyclerView, where each row offers download, open, delete and
 * error reset, or a single placeholder row when the list is null or empty. Each attachment's state
 * lives in one map keyed by image file name, shared by the adapter and all its row holders. The
 * constructor seeds the map from what already exists on disk, clicks and download callbacks change
 * it, and updateView reads it to pick which of the four row controls is visible. Download results
 * arrive in ServerConnector listeners, which write the new state and then redraw every row with
 * notifyDataSetChanged.
 */
package de.garbenor.farmpilot.app.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentDownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final static int VIEW_TYPE_ATTACHMENT = 0;
    private final static int VIEW_TYPE_EMPTY = 1;
    /**
     * getItemCount and getItemViewType treat a null or empty list as one placeholder row.
     */
    private List<AttachmentInfo> allAttachments;
    public final String LOGTAG = AttachmentDownloadAdapter.class.getName();
    /**
     * Keyed by image file name, so two attachments with the same file name share one state entry.
     */
    private Map<String, ItemState> filenNameToState = new HashMap<>();

    /**
     * Seeds each entry as SAVED if filePath plus imageFileName already exists, otherwise
     * AVAILABLE; for a filePath ending in "task1/" and a name "a.jpg" it checks "task1/a.jpg".
     * filePath must therefore be set before the adapter is built, which the fragment does while
     * parsing the list.
     */
    public AttachmentDownloadAdapter(List<AttachmentInfo> allAttachments) {
        this.allAttachments = allAttachments;
        for (AttachmentInfo info : allAttachments) {
            if (new File(info.getFilePath() + info.getImageFileName()).exists()) {
                filenNameToState.put(info.getImageFileName(), ItemState.SAVED);
            } else {
                filenNameToState.put(info.getImageFileName(), ItemState.AVAILABLE);
            }
        }
    }

    /**
     * Listener for downloadAll: on success the answer is written to disk and the state becomes
     * SAVED, or ERROR if writing fails; a server failure also gives ERROR. Either way every row is
     * redrawn.
     */
    private ServerConnector.OnResultRecivedListener getCallback(final AttachmentInfo attachment) {
        return new ServerConnector.OnResultRecivedListener() {

            @Override
            public void onSuccess(String eventName, String event, String result) {
                if (attachment.parseAttachmentToFile(result)) {
                    filenNameToState.put(attachment.getImageFileName(), ItemState.SAVED);
                } else {
                    filenNameToState.put(attachment.getImageFileName(), ItemState.ERROR);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(String eventName, String event, String result) {
                filenNameToState.put(attachment.getImageFileName(), ItemState.ERROR);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only AVAILABLE attachments are requested, so SAVED, DOWNLOADING and ERROR rows are left
     * alone; each is marked DOWNLOADING before its request goes out, and one redraw afterwards
     * shows all the spinners.
     */
    public void downloadAll() {
        for (AttachmentInfo info : allAttachments) {
            if (filenNameToState.get(info.getImageFileName()) == ItemState.AVAILABLE) {
                filenNameToState.put(info.getImageFileName(), ItemState.DOWNLOADING);
                info.download(getCallback(info), info.getImageFileName());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored: with no attachments every row is the placeholder, otherwise
        // every row is an attachment row.
        if(allAttachments == null || allAttachments.isEmpty()){
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_ATTACHMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        if (viewType != VIEW_TYPE_ATTACHMENT) {
            return new EmptyViewHolder(inflater.inflate(R.layout.empty_list_item,parent,false));
        }
        return new AttachmentViewHolder(inflater.inflate(R.layout.attachment_list_item,parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows need no binding, since EmptyViewHolder sets its text in its
        // constructor.
        if (getItemViewType(position) == VIEW_TYPE_ATTACHMENT) {
            ((AttachmentViewHolder)holder).bind(allAttachments.get(position));
        }

    }

    @Override
    public int getItemCount() {
        // Returns 1 for a null or empty list so the placeholder row still appears.
        if(allAttachments == null || allAttachments.isEmpty()){
            return 1;
        }
        return allAttachments.size();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * updateView maps each state to exactly one visible control among download button, spinner,
     * delete button and error view.
     */
    private enum ItemState {
        SAVED,
        AVAILABLE,
        DOWNLOADING,
        ERROR
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.text) TextView text;
        EmptyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            text.setText(R.string.no_attachment_available);
        }
    }


    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title) TextView title;
        @BindView(R.id.deleteButton) View deleteButton;
        @BindView(R.id.downloadButton) View downloadButton;
        @BindView(R.id.downloadSpinner) View downloadSpinner;
        @BindView(R.id.errorView) View errorView;
        AttachmentInfo attachmentInfo;

        /**
         * The listeners are set once per holder and read attachmentInfo when clicked, so they act
         * on whichever attachment was bound last.
         */
        private AttachmentViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDownloadClicked();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the file is removed the row goes back to AVAILABLE so it can be
                    // downloaded again.
                    attachmentInfo.deleteFromDisk();
                    changeAttachmentState(ItemState.AVAILABLE);
                }
            });
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Downloads when the file is not yet saved and opens it when saved; in
                    // DOWNLOADING or ERROR a title click does nothing.
                    if(filenNameToState.get(attachmentInfo.getImageFileName()) == ItemState.AVAILABLE){
                        onDownloadClicked();
                    }else if(filenNameToState.get(attachmentInfo.getImageFileName()) == ItemState.SAVED){
                        attachmentInfo.openFile();
                    }
                }
            });
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the row to AVAILABLE, which shows the download button again for a
                    // retry.
                    changeAttachmentState(ItemState.AVAILABLE);
                }
            });
        }

        /**
         * Same flow as getCallback, started for one row: the state turns DOWNLOADING at once, then
         * SAVED or ERROR when the server answers.
         */
        private void onDownloadClicked() {
            changeAttachmentState(ItemState.DOWNLOADING);
            final AttachmentInfo attachment = attachmentInfo;
            final String fileName = attachment.getImageFileName();

            // This listener works on the attachment captured here, since the holder may be rebound.
            ServerConnector.OnResultRecivedListener listener = new ServerConnector.OnResultRecivedListener() {
                @Override
                public void onSuccess(String eventName, String event, String result) {
                    try {
                        if (attachment.parseAttachmentToFile(result)) {
                            filenNameToState.put(fileName, ItemState.SAVED);
                        } else {
                            filenNameToState.put(fileName, ItemState.ERROR);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(String eventName, String event, String result) {
                    filenNameToState.put(fileName, ItemState.ERROR);
                    notifyDataSetChanged();
                }
            };
            attachmentInfo.download(listener, fileName);
        }

        /**
         * Redraws only this row, while the download callbacks redraw all rows.
         */
        private void changeAttachmentState(ItemState state) {
            filenNameToState.put(attachmentInfo.getImageFileName(), state);
            updateView();
        }

        /**
         * Called from onBindViewHolder on each reuse of the holder; the row's look comes only from
         * the attachment and its entry in the state map.
         */
        public void bind(AttachmentInfo attachmentInfo) {
            this.attachmentInfo = attachmentInfo;
            updateView();
        }

        private void updateView() {
            // Falls back to a generic label when the name is null, empty or only whitespace.
            if (attachmentInfo.getImageName() != null && !attachmentInfo.getImageName().trim().isEmpty()) {
                title.setText(attachmentInfo.getImageName());
            }else{
                title.setText(R.string.no_attachment_name);
            }
            // Each case hides three controls and shows the fourth.
            switch (filenNameToState.get(attachmentInfo.getImageFileName())) {
                case AVAILABLE:
                    deleteButton.setVisibility(View.GONE);
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    break;
                case DOWNLOADING:
                    deleteButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    downloadSpinner.setVisibility(View.VISIBLE);
                    break;
                case SAVED:
                    downloadButton.setVisibility(View.GONE);
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    deleteButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
