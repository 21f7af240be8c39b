/*
 * Shows KML layers in a RecyclerView by merging the files saved in the device database with the
 * files the server reports, and shows one placeholder row when there are none. Each row's status
 * is kept in urlHashToState, keyed by URL hash. That status decides which icon is drawn and what a
 * tap does: a saved file is deleted, an available one is downloaded through a Volley queue, a
 * running download is cancelled and an error row is reset. KmlParser's success or failure sets the
 * state, removes the request from hashToRunningRequest and reloads the list from the database.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KmlDownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = KmlDownloadAdapter.class.getName();
    /**
     * Rows in display order, rebuilt by updateDatasetFromDB: saved files plus the server files
     * whose hash is not saved, sorted by URL hash.
     */
    private List<KmlFile> allFiles = new ArrayList<>();
    /**
     * The last list given to setFilesOnServer, kept so that every database reload can merge it
     * again.
     */
    private List<KmlFile> filesOnServer = new ArrayList<>();
    /**
     * Requests still in flight, keyed by URL hash; when its size drops to zero after a finished
     * download, broadcastKmlUpdate is sent.
     */
    private Map<String,StringRequest> hashToRunningRequest = new HashMap<>();
    private RequestQueue requestQueue;
    KmlParser kmlParser;
    /**
     * Per-hash status that outlives list rebuilds, so DOWNLOADING or ERROR stays in place unless
     * the hash is found saved in the database.
     */
    private Map<String,ItemState> urlHashToState = new HashMap<String, ItemState>();

    /**
     * Loads the saved files at once, so the list has rows before the server list arrives.
     */
    public KmlDownloadAdapter() {
        requestQueue = Volley.newRequestQueue(MainActivity.getInstance());
        kmlParser = new KmlParser();
        updateDatasetFromDB();
    }

    /**
     * Stores the list reference and rebuilds the rows; later changes to the passed list appear
     * only on the next rebuild.
     */
    public void setFilesOnServer(List<KmlFile> filesOnServer) {
        this.filesOnServer = filesOnServer;
        updateDatasetFromDB();
    }

    /**
     * VIEW_TYPE_EMPTY is used only when allFiles is empty, for the single placeholder row that
     * getItemCount counts.
     */
    private static final int VIEW_TYPE_KML = 0;
    private static final int VIEW_TYPE_EMPTY = 1;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        switch (viewType){
            case VIEW_TYPE_KML:
                return new FileViewHolder(inflater.inflate(R.layout.kml_download_list_item,parent,false));
            case VIEW_TYPE_EMPTY:
            // An unknown view type also falls back to the placeholder row.
            default:
                return new EmptyViewHolder(inflater.inflate(R.layout.empty_list_item,parent,false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows need no binding, because their text is set once in the EmptyViewHolder
        // constructor.
        if(getItemViewType(position)==VIEW_TYPE_KML){
            ((FileViewHolder)holder).bind(allFiles.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item so the placeholder shows; getItemViewType makes the
        // same test, which keeps the two consistent.
        if(allFiles==null||allFiles.isEmpty()){
            return 1;
        }
        return allFiles.size();
    }

    /**
     * Rebuilds allFiles from scratch: database entries first, each forced to SAVED, then the
     * server entries not already present. Example: saved {b} and server {a, b} give rows [a, b],
     * with b SAVED and a keeping its earlier state, or AVAILABLE if it had none.
     */
    public void updateDatasetFromDB(){
        List<KmlFile> savedFiles = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll();
        allFiles.clear();
        Set<String> handledHashes = new HashSet<>();
        for(KmlFile file:savedFiles){
            urlHashToState.put(file.getUrlHash(),ItemState.SAVED);
            allFiles.add(file);
            handledHashes.add(file.getUrlHash());
        }
        for(KmlFile file:filesOnServer){
            // A hash already handled is skipped, so a saved file appears once as its database
            // object, and repeated server hashes keep only their first entry.
            if(!handledHashes.contains(file.getUrlHash())) {
                allFiles.add(file);
                handledHashes.add(file.getUrlHash());
                // An existing state is kept, so an in-flight or failed download keeps its
                // indicator across rebuilds.
                if(!urlHashToState.containsKey(file.getUrlHash())){
                    urlHashToState.put(file.getUrlHash(),ItemState.AVAILABLE);
                }
            }
        }
        // Rows are ordered by the URL hash string, so their order does not depend on which source
        // a file came from.
        Collections.sort(allFiles, new Comparator<KmlFile>() {
            @Override
            public int compare(KmlFile o1, KmlFile o2) {
                return o1.getUrlHash().compareTo(o2.getUrlHash());
            }
        });
        // A full refresh is used because the rebuild can add, remove and reorder rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if(allFiles==null||allFiles.isEmpty()){
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_KML;
    }

    /**
     * Row status: SAVED shows the checked icon, AVAILABLE the unchecked icon, DOWNLOADING the
     * spinner and ERROR the error view.
     */
    private enum ItemState{
        SAVED,
        AVAILABLE,
        DOWNLOADING,
        ERROR
    }

    /**
     * Row for one KmlFile; it keeps the bound file, so clicks and redraws act on the data
     * currently shown in this row.
     */
    class FileViewHolder extends RecyclerView.ViewHolder{

        KmlFile file;
        @BindView(R.id.checkedIcon)
        View checkedIcon;
        @BindView(R.id.uncheckedIcon)
        View uncheckedIcon;
        @BindView(R.id.errorView)
        View errorView;
        @BindView(R.id.downloadSpinner)
        View downloadSpinner;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.detailText)
        TextView detailText;

        public FileViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
            // The whole row is clickable, and what a tap does depends on the file's state at the
            // moment of the tap.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked();
                }
            });
        }

        public void bind(KmlFile file) {
            this.file=file;
            updateView();
        }

        /**
         * Redraws from the file and urlHashToState; each state makes exactly one of the four
         * indicators visible.
         */
        private void updateView() {
            title.setText(file.getName());
            // A null, blank or whitespace-only description hides the detail line instead of
            // leaving an empty gap.
            if(file.getDescription()==null||file.getDescription().trim().equals("")){
                detailText.setVisibility(View.GONE);
            }else {
                detailText.setVisibility(View.VISIBLE);
            }
            detailText.setText(file.getDescription());
            switch (urlHashToState.get(file.getUrlHash())){
                case SAVED:
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    uncheckedIcon.setVisibility(View.GONE);
                    checkedIcon.setVisibility(View.VISIBLE);
                    break;
                case AVAILABLE:
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    uncheckedIcon.setVisibility(View.VISIBLE);
                    checkedIcon.setVisibility(View.GONE);
                    break;
                case DOWNLOADING:
                    downloadSpinner.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    uncheckedIcon.setVisibility(View.GONE);
                    checkedIcon.setVisibility(View.GONE);
                    break;
                case ERROR:
                    downloadSpinner.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    uncheckedIcon.setVisibility(View.GONE);
                    checkedIcon.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Steps the state: SAVED deletes the file, AVAILABLE starts a download, DOWNLOADING
         * cancels back to AVAILABLE, and ERROR resets to AVAILABLE so that the next tap retries.
         * The closing redraw shows the new state at once.
         */
        void onItemClicked() {
            ItemState currentState = urlHashToState.get(file.getUrlHash());
            switch(currentState){
                case SAVED:
                    deleteFile();
                    break;
                case AVAILABLE:
                    startDownload();
                    break;
                case DOWNLOADING:
                    cancelDownload(file.getUrlHash());
                    break;
                case ERROR:
                    urlHashToState.put(file.getUrlHash(),ItemState.AVAILABLE);
                    break;
            }
            updateView();
        }

        private void startDownload() {
            // The state is set before the request is queued, so a second tap during the download
            // cancels it rather than starting another.
            urlHashToState.put(file.getUrlHash(),ItemState.DOWNLOADING);
            String url = DeploymentSettings.getKmltUrl(MainActivity.getInstance(),file.getUrlHash());
            StringRequest request = new UTF8StringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            evaluateDownloadedKml(response,file);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onKmlDownloadFailed(file);
                        }
                    });

            // Registers the request under the file's hash, so the success and error paths can
            // remove it through finishKmlRequest.
            addKmlRequest(request,file);
            updateView();
        }

        /**
         * Deletes the database entry and rebuilds the list; if the server list still has the hash
         * the row stays as AVAILABLE, otherwise it disappears.
         */
        void deleteFile(){
            DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().delete(file);
            urlHashToState.put(file.getUrlHash(),ItemState.AVAILABLE);
            updateDatasetFromDB();
        }
    }

    /**
     * Hands the downloaded text to KmlParser.parseKmlAsync; a parse error ends the same way as a
     * network failure, through onKmlDownloadFailed.
     */
    private void evaluateDownloadedKml(String response, final KmlFile kmlFile){
        kmlParser.parseKmlAsync(response, kmlFile, new KmlParser.OnParsingFinishedListener() {
            @Override
            public void onParsingFinished() {
                onKmlDownloadSuccess(kmlFile);
            }

            @Override
            public void onError() {
                Log.e(LOGTAG, "KML parsing failed");
                onKmlDownloadFailed(kmlFile);
            }
        });
    }

    /**
     * Synchronized with finishKmlRequest, so additions to the running-request map and the size
     * read after a removal happen under the same lock.
     */
    private synchronized void addKmlRequest(StringRequest request, KmlFile file) {
        hashToRunningRequest.put(file.getUrlHash(),request);
        requestQueue.add(request);
    }

    /**
     * Returns how many requests remain after removing this one; zero means no download is still
     * pending.
     */
    private synchronized int finishKmlRequest(String urlHash) {
        hashToRunningRequest.remove(urlHash);
        return hashToRunningRequest.size();
    }


    /**
     * The row returns to AVAILABLE even when no running request is found for the hash.
     */
    private void cancelDownload(String urlHash) {
        StringRequest runningDownload = hashToRunningRequest.get(urlHash);
        if(runningDownload!=null){
            runningDownload.cancel();
            finishKmlRequest(urlHash);
        }
        urlHashToState.put(urlHash,ItemState.AVAILABLE);
    }

    private void onKmlDownloadSuccess(KmlFile file) {
        urlHashToState.put(file.getUrlHash(),ItemState.SAVED);
        onDownloadEnded(file);
    }

    /**
     * The shared ending for success and failure broadcasts only when no other request is pending,
     * and rebuilds the list in every case. Example: with two downloads running, the first to end
     * leaves a count of 1 and sends no broadcast; the second leaves 0 and sends it.
     */
    private void onDownloadEnded(KmlFile file) {
        if( finishKmlRequest(file.getUrlHash()) == 0){
            broadcastKmlUpdate();
        }
        updateDatasetFromDB();
    }

    /**
     * ERROR survives the rebuild that follows, because updateDatasetFromDB overwrites an existing
     * state only for saved files.
     */
    private void onKmlDownloadFailed(KmlFile file) {
        urlHashToState.put(file.getUrlHash(),ItemState.ERROR);
        onDownloadEnded(file);
    }

    /**
     * Sends the kml.update.intent action restricted to the app's own package, so only receivers in
     * that package get it.
     */
    public void broadcastKmlUpdate() {
        Intent intent = new Intent();
        intent.setAction("kml.update.intent");
        intent.setPackage("de.garbenor.farmpilot.app");
        MainActivity.getInstance().sendBroadcast(intent);
    }

    /**
     * Ids are row positions, so an item's id changes whenever the sorted list shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The single placeholder row shown when no files exist; its message is set once, when the
     * holder is built.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.text)
        TextView text;

        public EmptyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
            text.setText(R.string.no_kml_layer_available);
        }
    }
}
