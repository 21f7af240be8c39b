package de.garbenor.farmpilot.app.settings;

/**
 * Callbacks for the input of the Pin
 *
 */

public interface PINCallBack {
    /**
     * Called when the pin was inserted the incorrect way.
     */
    public void onPinInCorrect();
    /**
     * This is called after the Pin was inserted correctly.
     */
    public void onPinCorrect();

    /**
     * Implementors must provide this alongside the two PIN results.
     */
    public void onCanel();
}
