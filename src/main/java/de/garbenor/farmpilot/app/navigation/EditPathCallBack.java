/*
 * Four callbacks for the copy, paste, delete and save path actions.
 */
package de.garbenor.farmpilot.app.navigation;

public interface EditPathCallBack
{
    void onCopySelectedPathClicked();
    void onPastePathClicked();
    void onDeletePathClicked();
    void onSavePathsClicked();
}
