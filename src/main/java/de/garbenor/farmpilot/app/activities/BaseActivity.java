/*
 * Base for the app's activities: it applies the stored language to the resources, keeps the screen
 * on, installs a crash handler and shows a notice when restarted after a crash. While resumed it
 * listens for broadcasts that show an alert dialog or a loading dialog, and it hears the broadcast
 * that hides the loading dialog until it is destroyed. onActivityResult routes results to the
 * barcode callback set by initScan, to photo resizing, to a task map switch or to a stored traffic
 * limit. Subclasses supply the fragment activity used for the photo dialog and the handlers for
 * alert button presses.
 */
package de.garbenor.farmpilot.app.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.barcode.CustomScannerActivity;
import de.garbenor.farmpilot.app.barcode.ScanCallBack;
import de.garbenor.farmpilot.app.images.ImageUtils;
import de.garbenor.farmpilot.app.logging.ExceptionLoggerWithAutorestart;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment;
import de.garbenor.farmpilot.app.photo.CapturePhotoDialogFragment;
import de.garbenor.farmpilot.app.utils.AndroidUtils;
import de.garbenor.farmpilot.app.utils.TrafficMonitorUtil;

import java.util.Locale;

/**
 * class that could be used as base class for all app activity to inherit common behaviour.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Saved as true in onSaveInstanceState and read in onCreate; a missing bundle or key counts as
	 * false.
	 */
	private static final String WAS_CLOSED_NORMALY = "WasClosedNormaly";
	
	/**
	 * Filled on the first getResources call, so the language is read once per activity instance.
	 */
	private Resources customResources = null;
	/**
	 * Kept after a scan and called again for every later scan result.
	 */
	private ScanCallBack scanCallBack;
	/**
	 * True between onResume and onPause.
	 */
	private boolean isInForground = false;
	private ShowAlertReceiver showAlertReceiver;
	private ShowLoadingStatusReceiver showLoadingStatusReceiver;
	private HideLoadingStatusReceiver hideLoadingStatusReceiver;
    /**
     * Shared by the show and hide receivers; the show receiver dismisses the old dialog before
     * making a new one, so at most one is referenced.
     */
    private ProgressDialog loadingStatusDialog;

	@Override
	public Resources getResources() {
		// The object returned is the one super gives, after its configuration has been updated
		// with the stored language.
		if (customResources == null) {
			Configuration configuration = super.getResources().getConfiguration();
		    configuration.setLocale(new Locale(MyApplicationContext.getSharedPreferencesHandler().getLanguage()));
		    customResources = super.getResources();
		    customResources.updateConfiguration(configuration, super.getResources().getDisplayMetrics());
	    }
	    return customResources;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the first layout already uses it.
        ActivityUtils.setDisplayRotationEnabled(BaseActivity.this);

        super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Disable keyboard at the beginning
	    //setting the global exception handler to report crashes
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionLoggerWithAutorestart(this));

		// A fresh start has no saved state and counts as not closed normally. So an activity
		// started with the recovery extra after a crash shows the toast, while one restored from
		// saved state does not.
		final boolean wasClosedNormally = savedInstanceState == null ? false : savedInstanceState.getBoolean(
                WAS_CLOSED_NORMALY, false);

		Bundle extras = getIntent().getExtras();
		boolean isRecoveringFromError = extras != null && extras.getBoolean("EXTRA_IS_RECOVERING_FROM_ERROR", false);
		//only show toast if this was a crash
		if (!wasClosedNormally && isRecoveringFromError) {
			Toast.makeText(this, R.string.recovering_from_crash, Toast.LENGTH_LONG).show();
		}
	}

    @Override
	public void onResume() {
		super.onResume();

		isInForground = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The alert and show receivers are registered only while the activity is resumed, the hide
		// receiver until the activity is destroyed, each at most once. Alert and show broadcasts
		// sent while it is paused are not received. Not exported, so only this app's
		// own broadcasts reach them.
		if (showAlertReceiver == null) {
			showAlertReceiver = new ShowAlertReceiver();
			IntentFilter filter = new IntentFilter("show.alert.intent");
			ContextCompat.registerReceiver(this, showAlertReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (showLoadingStatusReceiver == null) {
			showLoadingStatusReceiver = new ShowLoadingStatusReceiver();
			IntentFilter filter = new IntentFilter("show.loading.dialog.intent");
			ContextCompat.registerReceiver(this, showLoadingStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (hideLoadingStatusReceiver == null) {
			hideLoadingStatusReceiver = new HideLoadingStatusReceiver();
			IntentFilter filter = new IntentFilter("hide.loading.dialog.intent");
			ContextCompat.registerReceiver(this, hideLoadingStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		isInForground = false;
		// Fields are set to null so the next onResume registers fresh receivers.
		if (showAlertReceiver != null) {
			unregisterReceiver(showAlertReceiver);
			showAlertReceiver = null;
		}
		if (showLoadingStatusReceiver != null) {
			unregisterReceiver(showLoadingStatusReceiver);
			showLoadingStatusReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The hide receiver stays registered while paused, so a hide broadcast can still close the
		// loading dialog.
		if (hideLoadingStatusReceiver != null) {
			unregisterReceiver(hideLoadingStatusReceiver);
			hideLoadingStatusReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * The callback is stored in this instance and the scan is started through the MainActivity
	 * instance.
	 */
	public void initScan(ScanCallBack scanCallBack) {
		this.scanCallBack = scanCallBack;
		new IntentIntegrator(MainActivity.getInstance())
				.setOrientationLocked(false)
				.setCaptureActivity(CustomScannerActivity.class)
				.initiateScan();
	}

    /*
     * This handles the result codes returned by the barcode scan, photo capture,
     * navigation and network traffic requests.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The scanner library returns null for request codes that are not its own. A cancelled
		// scan gives a result with null contents, so the callback then receives null.
		final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		String contents = null;
		if (result != null) {
			contents = result.getContents();
			Log.d(getClass().getName(), "SCANNED BARCODE: " + contents);

			if (scanCallBack != null) {
				scanCallBack.onScanFinished(contents);
			}
		}

		// These checks run whether or not a scan result was found above.
		if (requestCode == ImageUtils.CAMERA_REQUEST_IMAGE_CAPTURE_ID) {
			if (resultCode == RESULT_OK) {
				onImageCaptured(getFragmentActivity());
			}
		} else if (requestCode == 17482) {
			if (resultCode == RESULT_OK) {
				Log.d(getClass().getName(), "FIELDNAV_NAVIGATIOIN_RESULT: TARGET REACHED");
				MainActivity.getInstance().switchToTaskMap(true);
			} else {
				Log.d(getClass().getName(), "FIELDNAV_NAVIGATIOIN_RESULT: TARGET NOT REACHED");
			}
		} else if(requestCode == TrafficMonitorUtil.REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// user has answered the popup asking if he wants to increase max network traffic
			int maxTraffic = TrafficMonitorUtil.getInstance().getBackupMaxNetworkTraffic();
			MyApplicationContext.getSharedPreferencesHandler().setMaxNetworkTraffic(maxTraffic);
		}
	}

	/**
	 * Scales the last captured photo to a square bound, rotates it, saves it beside the original
	 * and shows it in a dialog.
	 */
	private void onImageCaptured(FragmentActivity fragmentActivity) {
        Resources resources = MainActivity.getInstance().getResources();
        int pixelInScreen = Math.min(resources.getDisplayMetrics().heightPixels, resources.getDisplayMetrics().widthPixels);

        int exampleMaxSize = (int) AndroidUtils.convertDpToPixel(400, this); //at most 400 dp
        // If the 400 dp limit converts to 1050 px and the smaller screen side is 1080 px, then 0.9
        // × 1080 = 972 and size = 972.
        int size = (int) Math.min(exampleMaxSize, pixelInScreen * 0.9); //at most 90% of the smaller screen side

		final Bitmap bitmap = ImageUtils.decodeSampledBitmap(ImageUtils.getPathToLastCapturedImage(), size, size);

		Matrix matrix = new Matrix();
        ImageUtils.writeImageRotationInMatrix(matrix);
        // The matrix filled from the image rotation turns the decoded bitmap upright in the new
        // bitmap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        // Every ".jpg" in the path is replaced; a path without ".jpg" is unchanged, so the
        // original file would be overwritten.
        String resizePath = ImageUtils.getPathToLastCapturedImage().replace(".jpg", "_resized.jpg");
        ImageUtils.saveBitmap(rotatedBitmap, resizePath);

        //free the memory of the rotated bitmap
        rotatedBitmap.recycle();

        CapturePhotoDialogFragment.getInstance(resizePath).show(fragmentActivity.getSupportFragmentManager(), null);
	}

	/**
	 * Supplies the fragment manager used to show the photo dialog.
	 */
	public abstract FragmentActivity getFragmentActivity();

  	@Override
  	public void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);
  		// Only set when the state is saved, so a restart without saved state reads false.
  		outState.putBoolean(WAS_CLOSED_NORMALY, true);
  	}

	/**
	 * Receives the "alert.method" extra when the alert's positive button is pressed.
	 */
	protected abstract void dialogPositiveEvent(String methodName);

	/**
	 * Receives the "alert.method" extra when the optional negative button is pressed.
	 */
	protected abstract void dialogNegativeEvent(String methodName);

	public boolean isInForground() {
		return isInForground;
	}

	/**
	 * Builds a non-cancelable alert from the broadcast extras. A positive button is always added
	 * and a negative one only when "alert.need.negative" is true; each button calls its dialog
	 * event and then closes the dialog.
	 */
	public class ShowAlertReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	Bundle bundle = intent.getExtras();
		    final String title = bundle.getString("alert.title");
		    final String message = bundle.getString("alert.message");
		    final String positiveButton = bundle.getString("alert.positive");
		    final String negativeButton = bundle.getString("alert.negative");
		    final String alertMethod = bundle.getString("alert.method");
		    final boolean needNegative = bundle.getBoolean("alert.need.negative");
		    final boolean timeout = bundle.getBoolean("alert.timeout");

		    final FarmpilotDialogFragment alertFragment = new FarmpilotDialogFragment();
		    alertFragment.setCancelable(false);
		    alertFragment.setMessage(message);
		    alertFragment.setTitle(title);
		    alertFragment.addButton(positiveButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogPositiveEvent(alertMethod);
					alertFragment.getDialog().cancel();
				}
			});

		    if(needNegative){
		    	alertFragment.addButton(negativeButton, new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialogNegativeEvent(alertMethod);
		    			alertFragment.getDialog().cancel();
		    		}
		    	});
		    }

		    alertFragment.show(BaseActivity.this.getSupportFragmentManager(), null);

		    // With "alert.timeout" set, the dialog is closed after 10 seconds if it is still
		    // showing; closing it this way calls neither dialog event.
		    if(timeout){
		    	Handler timeoutHandler = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						//Check if it is still visible
						if(alertFragment.getDialog() != null && alertFragment.getDialog().isShowing())
						alertFragment.getDialog().dismiss();
						}
					};
					timeoutHandler.postDelayed(r, 10000L);
		    	}
		    }
	}

	/**
	 * Dismissing first keeps repeated show broadcasts from stacking dialogs.
	 */
	public class ShowLoadingStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

           if (loadingStatusDialog != null) {
                loadingStatusDialog.dismiss();
            }
            loadingStatusDialog = new ProgressDialog(context,R.style.progressDialogStyle);
            loadingStatusDialog.setMessage(getString(R.string.alertLoading));
            loadingStatusDialog.setCancelable(false);
            loadingStatusDialog.show();

        }
    }

	/**
	 * Dismisses the dialog but keeps the field set, so a later show broadcast dismisses it again
	 * before creating a new one.
	 */
	public class HideLoadingStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

           if (loadingStatusDialog != null) {
                loadingStatusDialog.dismiss();
            }
        }
    }
}
