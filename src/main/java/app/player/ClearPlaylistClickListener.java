/*
 * Empties the playlist adapter shared through the given PlaylistDialog on click, adds back one
 * entry whose three fields are all empty strings, and redraws every list bound to that adapter.
 */
package app.player;

import android.view.View;

public class ClearPlaylistClickListener implements View.OnClickListener {

    public final PlaylistDialog controller;

    public ClearPlaylistClickListener(PlaylistDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        PlaylistDialog.PlaylistAdapter playlistAdapter = controller.adapter;
        playlistAdapter.entries.clear();
        playlistAdapter.entries.add(new PlaylistDialog.PlaylistEntry("", "", ""));
        playlistAdapter.notifyDataSetChanged();
    }
}
