/*
 * Copies the PlaylistDialog's playlist to the system clipboard as plain text on click, then
 * confirms the copy with a short toast.
 */
package app.player;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CopyPlaylistClickListener implements View.OnClickListener {

    public final PlaylistDialog controller;
    public final Activity activity;

    public CopyPlaylistClickListener(PlaylistDialog controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        PlaylistDialog.PlaylistAdapter playlistAdapter = controller.adapter;
        StringBuilder sb = new StringBuilder();
        // Builds one line per entry as timestamp, a space, then title and a newline, in list
        // order. For example, entries ("12:01", "Song A") and ("12:05", "Song B") give "12:01 Song
        // A\n12:05 Song B\n". An empty list copies an empty string.
        for(int i = 0; i < playlistAdapter.entries.size(); ++i) {
            PlaylistDialog.PlaylistEntry entry = playlistAdapter.entries.get(i);
            sb.append(entry.timestamp).append(" ").append(entry.title).append("\n");
        }
        // The clip label is a fixed string; only the text body carries the playlist.
        ClipData clip = ClipData.newPlainText("label", sb.toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Playlist wurde in die Zwischenablage kopiert", Toast.LENGTH_SHORT).show();
    }
}
