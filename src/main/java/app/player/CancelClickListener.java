/*
 * Cancel-button handler for the station options dialog; it ignores the adapter and does nothing on
 * click.
 */
package app.player;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(final FavoriteStationAdapter host) {
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to be done here
    }
}
