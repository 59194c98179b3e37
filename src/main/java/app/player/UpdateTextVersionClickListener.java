/*
 * Stores the given update text version in preferences under a fixed key when the dialog button is
 * pressed, then dismisses the dialog.
 */
package app.player;

import android.content.DialogInterface;

public class UpdateTextVersionClickListener implements DialogInterface.OnClickListener {
    public final int version;
    public UpdateTextVersionClickListener(final int version) {
        this.version = version;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences.setInt("UPDATE_TEXT_VERSION", version);
        dialog.dismiss();
    }

}
