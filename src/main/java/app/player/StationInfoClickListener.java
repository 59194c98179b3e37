/*
 * Forwards a click on a station row to the media session by passing that station's name; the
 * adapter argument is unused.
 */
package app.player;

import android.view.View;

public class StationInfoClickListener implements View.OnClickListener {
    public final Station station;

    public StationInfoClickListener(final FavoriteStationAdapter ignore, final Station station) {
        this.station = station;
    }

    @Override
    public void onClick(View v) {
        MediaSessionHelper.sendClickedStation(station.name);
    }
}
