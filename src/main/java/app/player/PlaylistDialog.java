package app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the titles played in this process (filled by MusicService, newest first) and the dialog
 * that DetailsFragment shows them in.
 */
public class PlaylistDialog {

    public static PlaylistDialog instance = null;

    public PlaylistAdapter adapter = new PlaylistAdapter();
    public AlertDialog dialog;
    /** The last added title, so a repeated title is not added twice. */
    public String title;

    public static PlaylistDialog getInstance() {
        if (instance == null) {
            instance = new PlaylistDialog();
        }
        return instance;
    }

    public static class PlaylistAdapter extends BaseAdapter {
        public Context context;
        public ArrayList<PlaylistEntry> entries = new ArrayList<>();

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public PlaylistEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** One row: "HH:mm, station, Artist - Title"; the blank entry left by clearing shows empty. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            PlaylistEntry entry = getItem(position);
            row.setText(entry.title.isEmpty() ? "" : entry.timestamp + ", " + entry.station + ", " + entry.title);
            return row;
        }
    }

    public static class PlaylistEntry {
        public String timestamp;
        public String station;
        public String title;

        public PlaylistEntry(String timestamp, String station, String title) {
            this.timestamp = timestamp;
            this.station = station;
            this.title = title;
        }
    }
}
