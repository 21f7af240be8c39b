/*
 * Callback that receives the text of a finished scan.
 */
package de.garbenor.farmpilot.app.barcode;

public interface ScanCallBack {
    void onScanFinished(String result);
}
