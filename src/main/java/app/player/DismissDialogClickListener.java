/*
 * Closes the AlertDialog last stored in PlaylistDialog.dialog when clicked, and does nothing if
 * none has been created yet.
 */
package app.player;

import android.view.View;

public class DismissDialogClickListener implements View.OnClickListener {

    public final PlaylistDialog controller;

    public DismissDialogClickListener(PlaylistDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        if (controller.dialog != null)
            controller.dialog.dismiss();
    }
}
