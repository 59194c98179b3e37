/*
 * Drives the now-playing details page. It shows cover art from the activity-scoped
 * StationsViewModel, a lyrics link fed by the PREF_KEY_LYRICS_URL preference, and a view that
 * opens the playlist held by PlaylistDialog. The ViewModel observers use the activity as lifecycle
 * owner and are re-registered in onStart and removed in onStop and onDestroy. A default
 * SharedPreferences listener lives only between onStart and onStop. updateDetailsView recomputes
 * visibility from current state, and car mode hides both the playlist view and the lyrics link.
 */
package app.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.av.android.radionator.R;

public class DetailsFragment extends androidx.fragment.app.Fragment {

    public static DetailsFragment instance = null;

    public float touchStartX = 0;
    public float touchStartY = 0;
    public StationsViewModel viewModel;
    /**
     * Holds the view with id fragment_details_liederliste, set by updateDetailsView. Tapping it
     * opens the playlist dialog, and the observers hide it while the playlist adapter is empty.
     */
    public TextView lyricsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is obtained from the activity, so it is the same instance that other
        // fragments of this activity get.
        viewModel = new ViewModelProvider(requireActivity()).get(StationsViewModel.class);

        observeViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_details, container, /* attachToRoot */ false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Records 0 under LastFragment each time this page becomes the one the user sees.
            AppPreferences.setInt("LastFragment", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The observers are owned by the activity, so without this removal they would keep firing
        // after this fragment is gone.
        unobserveViewModel();

        instance = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view is brought up to date before the preference listener is registered, which
        // catches up on changes made while the fragment was stopped.
        updateDetailsView();

        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(preferenceListener);

        observeViewModel();
    }

    @Override
    public void onStop() {

        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        unobserveViewModel();
    }

    /**
     * A null cover is ignored, so the last image stays on screen. Each new cover also installs a
     * fresh SwipeTouchListener on the image, bound to this fragment.
     */
    public final Observer<Bitmap> coverObserver = new Observer<Bitmap>() {
        @Override
        public void onChanged(Bitmap cover) {
            DetailsFragment fragment = DetailsFragment.this;
            // Because the observer's owner is the activity, this can run while the fragment has no
            // view; that case returns early.
            if (cover == null || fragment.getView() == null)
                return;

            ImageView coverImage = fragment.getView().findViewById(R.id.fragment_details_cover_view);
            if(coverImage != null){
                coverImage.setImageBitmap(cover);
                coverImage.setOnTouchListener(new SwipeTouchListener(fragment));
            }
        }
    };


    /**
     * On each new stream title, the playlist view's visibility is resynced with the adapter size,
     * provided a PlaylistDialog instance exists. In car mode the method returns at once and
     * changes nothing.
     */
    public final Observer<String> lyricsObserver = new Observer<String>() {
        @Override
        public void onChanged(String trackTitle) {
            if (AppPreferences.isCarModeOn())
                return;

            if (lyricsListView != null) {
                PlaylistDialog playlistDialog = PlaylistDialog.getInstance();
                if (playlistDialog != null) {
                    // A missing adapter counts as an empty playlist, which makes the view
                    // invisible.
                    int adapterSize = playlistDialog.adapter == null ? 0 : playlistDialog.adapter.getCount();
                    lyricsListView.setVisibility(adapterSize == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }

            // The old link is hidden whenever an unwanted title arrives. The new URL comes in
            // later through the PREF_KEY_LYRICS_URL preference.
            if (RadioDialogs.isUnwantedTitle(getContext(), trackTitle)) {
                showLyricsLink(null);
            }
        }
    };

    /**
     * Only two keys have an effect: a new lyrics URL updates the link, and a car mode toggle
     * rebuilds the whole details view. All other keys fall through the switch.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "PREF_KEY_LYRICS_URL":
                    String lyricsUrl = AppPreferences.getString("PREF_KEY_LYRICS_URL", null);
                    showLyricsLink(lyricsUrl);
                    break;
                case "PREF_KEY_CARMODE_ON_OFF":
                    updateDetailsView();
                    break;
            }
        }
    };

    /**
     * The link is made visible and clickable only for a value starting with "http". A null or any
     * other value makes it INVISIBLE, which keeps its space in the layout. In car mode the method
     * returns early, so the link stays GONE as updateDetailsView left it.
     */
    public void showLyricsLink(String lyricsUrl) {
        if (AppPreferences.isCarModeOn())
            return;

        if (getView() == null) {
            return;
        }
        TextView lyricsLink = getView().findViewById(R.id.fragment_details_open_lyrics_link);
        if (lyricsUrl != null && lyricsUrl.startsWith("http")) {
            lyricsLink.setVisibility(View.VISIBLE);
            // Each call replaces the click listener, so a tap always opens the URL from the most
            // recent call.
            lyricsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lyricsUrl));
                    RadioDialogs.startActivitySafely(intent, getActivity(), getString(R.string.error_message_no_browser));
                }
            });
        } else {
            lyricsLink.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Can be called repeatedly; LiveData.removeObserver ignores an observer that is not
     * registered.
     */
    public final void unobserveViewModel() {
        if (viewModel != null) {
            viewModel.artwork.removeObserver(coverObserver);
            viewModel.streamTitle.removeObserver(lyricsObserver);
        }
    }

    public final void observeViewModel() {
        // Removing first keeps each observer registered at most once, even though both onCreate
        // and onStart call this method.
        unobserveViewModel();

        if (viewModel != null) {
            viewModel.artwork.observe(getActivity(), coverObserver);
            viewModel.streamTitle.observe(getActivity(), lyricsObserver);
        }
    }

    /**
     * Returns early while the fragment has no view. Otherwise it caches the playlist view into
     * lyricsListView and sets visibility for both the link and the playlist view.
     */
    public final void updateDetailsView() {
        if (getView() == null) {
            return;
        }
        this.lyricsListView = getView().findViewById(R.id.fragment_details_liederliste);
        TextView lyricsLink = getView().findViewById(R.id.fragment_details_open_lyrics_link);
        // In car mode both views become GONE and take no space. No click listener is attached to
        // them.
        if (AppPreferences.isCarModeOn()) {
            if (lyricsListView != null) {
                lyricsListView.setVisibility(View.GONE);
            }
            if (lyricsLink != null) {
                lyricsLink.setVisibility(View.GONE);
            }
        } else {
            if (lyricsLink != null) {
                showLyricsLink(AppPreferences.getString("PREF_KEY_LYRICS_URL", null));
            }
            if (lyricsListView == null) {
                return;
            }

            // The view is shown first, then hidden again below when there is no PlaylistDialog
            // instance, because there is nothing to open then.
            lyricsListView.setVisibility(View.VISIBLE);

            PlaylistDialog playlistDialog = PlaylistDialog.getInstance();
            if (playlistDialog == null) {
                lyricsListView.setVisibility(View.INVISIBLE);
            }
            else {
                // Each tap builds and shows a new AlertDialog around the one shared adapter, with
                // close, copy and clear buttons.
                lyricsListView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FragmentActivity activity = getActivity();

                        PlaylistDialog.PlaylistAdapter playlistAdapter = playlistDialog.adapter;
                        // The adapter is given the current activity as its context before the new
                        // list binds it.
                        playlistAdapter.context = activity;
                        playlistAdapter.notifyDataSetChanged();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        LayoutInflater inflater = LayoutInflater.from(activity);
                        final View dialogView = inflater.inflate(R.layout.playlist_dialog, null);

                        ListView list = dialogView.findViewById(R.id.playlist_list_view);
                        list.setAdapter(playlistDialog.adapter);

                        builder.setView(dialogView);

                        TextView closeButton = dialogView.findViewById(R.id.closeButton);
                        closeButton.setOnClickListener(new DismissDialogClickListener(playlistDialog));

                        TextView copyToScratch = dialogView.findViewById(R.id.copyToScratch);
                        copyToScratch.setOnClickListener(new CopyPlaylistClickListener(playlistDialog, activity));

                        TextView clearPlaylist = dialogView.findViewById(R.id.deletePlaylist);
                        clearPlaylist.setOnClickListener(new ClearPlaylistClickListener(playlistDialog));

                        // The dialog is stored on the PlaylistDialog so that
                        // DismissDialogClickListener can close it later.
                        playlistDialog.dialog = builder.create();
                        playlistDialog.dialog.show();
                    }
                });
                // Runs after the listener is attached: an empty or missing adapter leaves the view
                // INVISIBLE, and any entries make it VISIBLE.
                int adapterSize = playlistDialog.adapter == null ? 0 : playlistDialog.adapter.getCount();
                lyricsListView.setVisibility(adapterSize == 0 ? View.INVISIBLE : View.VISIBLE);
            }
    
        }
    }

}
