/*
 * No-op click handler; the nickname dialog uses it as its cancel button.
 */
package app.player;

import android.content.DialogInterface;

public class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
