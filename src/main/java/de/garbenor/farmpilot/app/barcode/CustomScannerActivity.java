/*
 * Runs a barcode scan screen on the journeyapps CaptureManager, forwarding lifecycle events, key
 * presses and saved state to it and to the decorated scanner view. Its resources are rebuilt once
 * with the language stored in the app's shared preferences, so its texts follow the app setting
 * rather than the system locale. On devices with more than one camera a button swaps between
 * camera ids 0 and 1, and a denied camera permission closes the screen.
 */
package de.garbenor.farmpilot.app.barcode;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;

import java.util.Locale;

public class CustomScannerActivity extends Activity{

    private Resources customResources;

    @Override
    public Resources getResources()
    {
        // Built on the first call only and then cached, so a language change in preferences is not
        // picked up while this activity lives.
        if (customResources==null)
        {
            // get the standard Resources instance (containing the
            // system-selected locale) and switch it to the app language
            Configuration conf = super.getResources().getConfiguration();

            conf.setLocale(new Locale(MyApplicationContext.getSharedPreferencesHandler().getLanguage()));

            // updateConfiguration alters the base Resources object itself, which is then kept as
            // the cached instance.
            customResources=super.getResources();
            customResources.updateConfiguration(conf,super.getResources().getDisplayMetrics());
        }

        return(customResources);
    }

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private View useOtherCamera;

    /**
     * Handed to CaptureManager so its permission request returns to onRequestPermissionsResult
     * under this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 8741;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_scanner);


        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setStatusText("");
        useOtherCamera = findViewById(R.id.switchCamear);

        capture = new CaptureManager(this, barcodeScannerView);
        CaptureManager.setCameraPermissionReqCode(MY_PERMISSIONS_REQUEST_CAMERA);
        // Settings from the launching intent are applied before decode starts scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // With exactly one camera the switch button is hidden; INVISIBLE still keeps its space in
        // the layout.
        if(Camera.getNumberOfCameras() == 1){
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraSettings settings = barcodeScannerView.getBarcodeView().getCameraSettings();
                    // Settings are changed while the preview is paused and applied on resume; the
                    // toggle turns id 0 into 1 and any other id back into 0.
                    if (barcodeScannerView.getBarcodeView().isPreviewActive()) {
                        barcodeScannerView.pause();
                    }

                    if (settings.getRequestedCameraId() == 0) {
                        settings.setRequestedCameraId(1);
                    } else {
                        settings.setRequestedCameraId(0);
                    }

                    barcodeScannerView.getBarcodeView().setCameraSettings(settings);

                    barcodeScannerView.resume();
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first, and only keys it does not handle reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denied or cancelled request ends the activity, since scanning needs the
                    // camera.
                    finish();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
