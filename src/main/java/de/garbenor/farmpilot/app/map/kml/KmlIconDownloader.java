/*
 * Downloads the icon images referenced by KML placemarks and tracks each one by the hashCode of
 * its URL. The constructor starts a Volley queue with a disk cache, then scans the kmlIcons folder
 * so that icons already on disk count as available. downloadMissingIcons reads every icon URL from
 * the placemark DAO and queues one ImageRequest for each URL that is neither available nor in
 * flight. Each success writes the bitmap to a file. Each success or error removes its request from
 * runningRequests, and the listener is told whenever that set becomes empty.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KmlIconDownloader {

	private static final String LOGTAG = KmlIconDownloader.class.getName();

	/**
	 * 1024 * 1024 = 1,048,576 bytes is the limit for Volley's disk cache in the app cache
	 * directory.
	 */
	public static final int MAX_CACHE_SIZE_IN_BYTES = 1024 * 1024;

	private RequestQueue requestQueue;

	private boolean isDownloadInProgress = false;

	/**
	 * Used as a concurrent set of URL hashes, so the value just repeats the key. Two different
	 * URLs with equal hashCode count as one icon.
	 */
	private Map<Integer, Integer> availableIcons = new ConcurrentHashMap<>();
	/**
	 * Holds the hashes of URLs that are queued but not yet answered, so a repeated
	 * downloadMissingIcons call does not request them again.
	 */
	private Map<Integer, Integer> iconsDownloading = new ConcurrentHashMap<>();

	private OnAllDownloadsFinishedListener onAllDownloadsFinishedListener;

	/**
	 * Used as a set of queued requests. When it becomes empty, every queued request has been
	 * answered.
	 */
	private Map<ImageRequest, ImageRequest> runningRequests = new ConcurrentHashMap<>();


	public KmlIconDownloader() {
		super();

		init();
	}

	private void init() {

		DiskBasedCache cache = new DiskBasedCache(MyApplicationContext.getInstance().getCacheDir(), MAX_CACHE_SIZE_IN_BYTES);
		BasicNetwork network = new BasicNetwork(new HurlStack());

		requestQueue = new RequestQueue(cache, network);
		// start() launches Volley's dispatcher threads. Without it, added requests would never
		// run.
		requestQueue.start();

		// Runs before any download can be queued, so icons already saved on disk are not fetched
		// again.
		initAvailableIcons();
	}

	private void initAvailableIcons() {
		String path =
				MyApplicationContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/kmlIcons/";

		File directory = new File(path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File[] subFiles = directory.listFiles();

		if (subFiles != null) {
			for (File subFile : subFiles) {
				String fileName = subFile.getName();
				// Only names ending in ".nomedia" count, and the rest of the name must parse as an
				// int. For example, "-987.nomedia" gives hash -987, since hashCode can be
				// negative. A non-numeric stem makes parseInt throw out of the constructor.
				if (fileName.endsWith(".nomedia")) {
					// translate url-hash from file-name
					Integer urlHash = Integer.parseInt(fileName.replace(".nomedia", ""));

					availableIcons.put(urlHash, urlHash);
				}
			}
		}
	}

	public void setOnAllDownloadsFinishedListener(OnAllDownloadsFinishedListener onAllDownloadsFinishedListener) {
		this.onAllDownloadsFinishedListener = onAllDownloadsFinishedListener;
	}

	public void downloadMissingIcons() {

		// The URL list is read fresh on every call.
		List<String> iconUrls = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().getAllIconUrls();

		for (String iconUrl : iconUrls) {

			// If the DAO returns the same URL twice, the second copy is skipped because
			// downloadIcon has already put its hash into iconsDownloading.
			if (availableIcons.containsKey(iconUrl.hashCode()) || iconsDownloading.containsKey(iconUrl.hashCode())) {
				continue;
			}

			// download each icon in background
			downloadIcon(iconUrl);
		}
	}

	private void onAllDownloadsFinished() {
		if (onAllDownloadsFinishedListener != null) {
			onAllDownloadsFinishedListener.onAllDownloadsFinished();
		}
	}

	private void downloadIcon(final String iconUrl) {

		final Integer iconUrlHash = iconUrl.hashCode();
		// The URL is marked before the request is queued, which is what lets the duplicate check
		// in downloadMissingIcons see it at once.
		iconsDownloading.put(iconUrlHash, iconUrlHash);

		// lets the listeners remove their own request from the running requests
		final ImageRequest[] requestHolder = new ImageRequest[1];

		// The decoded bitmap is limited to 100 x 100 with a null decode config.
		ImageRequest request = new ImageRequest(iconUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				// The icon is marked available before it is written. saveIcon removes the mark
				// again if the write fails.
				availableIcons.put(iconUrlHash, iconUrlHash);
				iconsDownloading.remove(iconUrlHash);

				saveIcon(iconUrl, response);

				// The bitmap is recycled only after saveIcon has compressed it to the file.
				response.recycle();

				// requestHolder[0] is assigned before the request is queued, so it is set by the
				// time this callback runs.
				runningRequests.remove(requestHolder[0]);

				// This fires each time the set drains, so a later batch of downloads can trigger
				// the listener again.
				if (runningRequests.isEmpty()) {
					// all requests are processed
					onAllDownloadsFinished();
				}
			}
		}, 100, 100, null, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed URL is not marked available, so the next downloadMissingIcons call
				// retries it.
				iconsDownloading.remove(iconUrlHash);
				Log.w(LOGTAG, "failed to download kml icon from: " + iconUrl, error);

				runningRequests.remove(requestHolder[0]);

				if (runningRequests.isEmpty()) {
					// all requests are processed
					onAllDownloadsFinished();
				}
			}
		});

		requestHolder[0] = request;

		// The request is registered before it is queued, so a fast answer cannot find the set
		// empty early and report completion too soon.
		runningRequests.put(request, request);

		requestQueue.add(request);
	}

	private synchronized boolean isDownloadInProgress() {
		return isDownloadInProgress;
	}

	private synchronized void setDownloadInProgress(boolean downloadInProgress) {
		isDownloadInProgress = downloadInProgress;
	}

	/**
	 * save bitmap to image file.
	 *
	 * @param bitmap Bitmap
	 */
	private void saveIcon(String iconUrl, Bitmap bitmap) {

		// create and initialize with null
		FileOutputStream out = null;

		// The target path comes from the URL hash. Failures are logged and the icon is marked as
		// missing again, and the stream is closed in every case.
		try {
			// Use the compress method on the BitMap object to write image to the OutputStream
			out = new FileOutputStream(KmlTileProvider.getMarkerIconPath(iconUrl.hashCode()));

			// PNG is a lossless format, the compression factor (100) is ignored
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		} catch (Exception e) {
			// Removing the hash marks the icon as missing again, so a later downloadMissingIcons
			// call fetches it anew.
			availableIcons.remove(iconUrl.hashCode());
			Log.e(LOGTAG, "failed to save icon to file", e);
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// The stream is closed here even when compress or the constructor threw.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Volley's default delivery calls the response listeners on the main thread, so this callback
	 * runs there as well.
	 */
	public interface OnAllDownloadsFinishedListener {
		void onAllDownloadsFinished();
	}
}
