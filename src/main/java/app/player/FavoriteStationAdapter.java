/*
 * Shows the user's favorite radio stations as RecyclerView rows and redraws them when the shared
 * StationsViewModel changes. The constructor takes the first list from StationRepository and
 * registers three observers on the activity-scoped view model; each observer ends in
 * notifyDataSetChanged, and stationsObserver also swaps in the new list. Each bind reads layout,
 * car-mode, flag, label and font preferences again, so a bind picks one of two paths: a full row
 * (layouts 1 and 2) or a logo-only row (layout 3 or car mode). The current station, or the last
 * saved station name, picks which row is highlighted.
 */
package app.player;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.av.android.radionator.R;

import java.util.ArrayList;

public class FavoriteStationAdapter extends RecyclerView.Adapter<FavoriteStationAdapter.StationViewHolder> {

    /**
     * Only read by stationsObserver, which casts it to FavoritesFragment.StationListenerImpl, so
     * any other implementation throws ClassCastException once the list drops below two entries.
     */
    public StationListener listener;
    /**
     * Starts as the repository's favorites list object and is replaced by each stationsObserver
     * update; getItemCount and onBindViewHolder both read it, so they always see the same list.
     */
    public ArrayList<Station> stations;
    /**
     * Used as the lifecycle owner for the observers, as the Glide context, and for resources,
     * display density and theme colors.
     */
    public androidx.fragment.app.FragmentActivity activity;
    /**
     * Source of currentStation, which each bind reads to choose the highlighted row.
     */
    public StationsViewModel viewModel;
    /**
     * While this is true, descriptionsObserver skips its refresh. The station and current-station
     * observers ignore it.
     */
    public boolean paused;

    /**
     * Declares no methods; the adapter only stores the listener and casts it in stationsObserver.
     */
    public interface StationListener {
    }

    /**
     * The observer fields below are initialised before this constructor body runs, so they are
     * already non-null when they are passed to removeObserver and observe here.
     */
    public FavoriteStationAdapter(androidx.fragment.app.FragmentActivity activity, StationListener listener) {
        this.activity = activity;
        this.listener = listener;
        // ViewModelProvider scoped to the activity returns the same StationsViewModel to every
        // caller using this activity, so these observers see updates posted from elsewhere in it.
        this.viewModel = new androidx.lifecycle.ViewModelProvider(activity).get(StationsViewModel.class);
        // Shows the repository's current favorites at once, before favoriteStations delivers its
        // first value.
        this.stations = StationRepository.getInstance(activity).favorites;
        // Removing before observing leaves at most one registration of each observer on each
        // LiveData.
        this.viewModel.favoriteStations.removeObserver(stationsObserver);
        this.viewModel.favoriteStations.observe(activity, stationsObserver);
        this.viewModel.currentStation.removeObserver(currentStationObserver);
        this.viewModel.currentStation.observe(activity, currentStationObserver);
        this.viewModel.descriptionsChanged.removeObserver(descriptionsObserver);
        this.viewModel.descriptionsChanged.observe(activity, descriptionsObserver);
    }

    /**
     * The incoming list must not be null, since its size is read right after it is stored.
     */
    public final androidx.lifecycle.Observer<ArrayList<Station>> stationsObserver = new androidx.lifecycle.Observer<ArrayList<Station>>() {
        @Override
        public void onChanged(ArrayList<Station> t) {
            // Assigned before notifyDataSetChanged so RecyclerView asks getItemCount and
            // onBindViewHolder about the new list, not the old one.
            stations = t;
            notifyDataSetChanged();
            // with fewer than two stations left, let the fragment switch to its favorites view
            if (listener != null && stations.size() < 2) {
                ((FavoritesFragment.StationListenerImpl)listener).fragment.replaceWithFavorites();
            }
        }
    };

    /**
     * The station value is ignored; every row is rebound because the highlight in onBindViewHolder
     * depends on which station is current.
     */
    public final androidx.lifecycle.Observer<Station> currentStationObserver = new androidx.lifecycle.Observer<Station>() {
        @Override
        public void onChanged(Station station) {
            notifyDataSetChanged();
        }
    };

    /**
     * The Integer value is ignored; it only triggers a full rebind.
     */
    public final androidx.lifecycle.Observer<Integer> descriptionsObserver = new androidx.lifecycle.Observer<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            // Description changes that arrive while paused are dropped, and this class does not
            // replay them later.
            if (!paused)
                notifyDataSetChanged();
        }
    };

    @Override
    public FavoriteStationAdapter.StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The full row is inflated first and replaced in logo-only mode. This test must match the
        // branch in onBindViewHolder(), or the holder's views will not match the layout being bound. A
        // non-numeric preference throws NumberFormatException.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_station, parent, false);
        // logo only
        if (Integer.parseInt(AppPreferences.getString("PREF_KEY_STATION_LAYOUT", "1")) == 3 || AppPreferences.isCarModeOn()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_station_logo_only, parent, false);
        }
        // In the logo-only layout, views whose ids that layout lacks are left null by the holder.
        StationViewHolder holder = new StationViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        // A null holder means nothing is bound and no listeners are set.
        if (holder == null)
            return;
        // position must be within stations, so the list must not shrink without a notify call
        // reaching RecyclerView.
        Station station = this.stations.get(position);
        Station currentStation = viewModel.currentStation.getValue();
        // Before the view model holds a station, the saved LastStationName is used instead; its
        // empty default highlights no row, because the checks below require a non-empty name.
        String currentStationName = currentStation == null ? AppPreferences.getString("LastStationName", "") : currentStation.name;
        // Read on every bind; a non-numeric stored value throws NumberFormatException. Example: 1
        // shows text, flag and logo; 2 shows text and hides the logo; 3 goes to the logo-only
        // branch.
        int layout_index = Integer.parseInt(AppPreferences.getString("PREF_KEY_STATION_LAYOUT", "1"));
        // Layouts other than logo only, outside car mode
        if (layout_index != 3 && !AppPreferences.isCarModeOn()) {
            // Returns before any view is touched, so a holder without a name view keeps whatever
            // it showed before.
            if (holder.nameView == null)
                return;
            station.updateTagView(holder.musicOnlyTagView);
            if (layout_index == 1 || layout_index == 2) {
                // A nickname, when set, replaces the station name as the row label.
                if (station.nickname != null) {
                    holder.nameView.setText(station.nickname);
                } else {
                    holder.nameView.setText(station.name);
                }
                if (AppPreferences.isTitlePreviewEnabled(activity)) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(station.genre);
                } else {
                    // dp values are converted to pixels with rounding; with density 2.0, 9 * 2 +
                    // 0.5 = 18.5 gives 18 px and 12 * 2 + 0.5 = 24.5 gives 24 px.
                    final float scale = activity.getResources().getDisplayMetrics().density;
                    int padding_9 = (int) (9 * scale + 0.5f);
                    int padding_12 = (int) (12 * scale + 0.5f);
                    holder.titleView.setVisibility(View.GONE);
                    holder.nameView.setPadding(padding_9, padding_12, 0, padding_12);
                    holder.flagView.setPadding(padding_9, padding_12, 0, padding_12);
                }
                // Clearing the text on null stops a recycled row from keeping the previous
                // station's flag.
                String countryCode = station.getFlagEmoji();
                if (countryCode != null) {
                    holder.flagView.setText(countryCode);
                } else {
                    holder.flagView.setText("");
                }
            }
            // Inside this branch layout_index is never 3, so only layout 1 shows the logo.
            if (layout_index == 1 || layout_index == 3) {
                holder.logoView.setVisibility(View.VISIBLE);
                holder.logoView.setBackgroundColor(Color.parseColor("#ffffff"));
                String cover = station.logoUrl;
                // Only values starting with "http" go to Glide; null, empty or other schemes get
                // the bundled default image.
                if (cover != null && !cover.isEmpty() && cover.startsWith("http")) {
                    try {
                        // load the logo URL into the logo view, with the default cover as fallback
                        com.bumptech.glide.Glide.with(activity).load(cover).error(R.drawable.no_cover_3).into(holder.logoView);
                    } catch (Exception e) {
                        // If starting the Glide request throws, the default cover is decoded and
                        // shown at once.
                        holder.logoView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_cover_3, null));
                    }
                } else {
                    // Clearing the view cancels any Glide load still pending from the station this
                    // holder showed before, so a late result cannot replace the default image.
                    com.bumptech.glide.Glide.with(activity).clear(holder.logoView);
                    holder.logoView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_cover_3, null));
                }

            } else {
                holder.logoView.setVisibility(View.GONE);
            }
            // Defaults to false here, so HQ and LQ labels show unless the preference is set.
            boolean suppress_lqhq = AppPreferences.getBoolean("PREF_KEY_SUPPRESS_FAVORITE_LQ_HQ", false);
            if (suppress_lqhq) {
                holder.highQualityView.setVisibility(View.GONE);
                holder.lowQualityView.setVisibility(View.GONE);
            } else {
                holder.highQualityView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the LQ label's space, so the row layout does
                // not shift between stations with and without a low-quality stream.
                if (station.hasLqStream()) {
                    holder.lowQualityView.setVisibility(View.VISIBLE);
                } else {
                    holder.lowQualityView.setVisibility(View.INVISIBLE);
                }
            }
            // Font size comes in sp with default 16; a non-numeric value throws
            // NumberFormatException.
            int textSizeSp = Integer.parseInt(AppPreferences.getString("PREF_KEY_STATION_FONT_SIZE", "16"));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            // LastStationName holds the nickname when one is set, so name and nickname both match.
            if (currentStationName != null && !currentStationName.isEmpty() && station.matchesNameOrNickname(currentStationName)) {
                // The selected row gets the accent background and the selected text color on all
                // four text views.
                holder.layout.setBackgroundColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorAccent));
                holder.nameView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationTextSelected));
                holder.titleView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationTextSelected));
                holder.highQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationTextSelected));
                holder.lowQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationTextSelected));
                // When labels are visible, the current row marks the active stream. If the
                // selected URL equals streamUrl, HQ is bold and LQ is hidden; otherwise the
                // reverse. getStreamUrl must not return null here.
                if (holder.highQualityView.getVisibility() == View.VISIBLE) {
                    if (station.getStreamUrl(activity).equals(station.streamUrl)) {
                        holder.highQualityView.setVisibility(View.VISIBLE);
                        holder.highQualityView.setTypeface(null, Typeface.BOLD);
                        holder.lowQualityView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.lowQualityView.setVisibility(View.VISIBLE);
                        holder.lowQualityView.setTypeface(null, Typeface.BOLD);
                        holder.highQualityView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Unselected rows reset colors and set both labels back to normal weight, so a
                // recycled row that was highlighted does not stay bold; label visibility needs no
                // reset because it was already set earlier in this bind.
                holder.layout.setBackgroundColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationBackground));
                holder.nameView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationText));
                holder.titleView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationText));
                holder.highQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationText));
                holder.lowQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationText));
                holder.highQualityView.setTypeface(null, Typeface.NORMAL);
                holder.lowQualityView.setTypeface(null, Typeface.NORMAL);
            }
        }
        // Logo only layout or car mode
        else {
            // Same logo handling as the full row, but without the white background.
            String cover = station.logoUrl;
            if (cover != null && !cover.isEmpty() && cover.startsWith("http")) {
                try {
                    // load the logo URL into the logo view, with the default cover as fallback
                    com.bumptech.glide.Glide.with(activity).load(cover).error(R.drawable.no_cover_3).into(holder.logoView);
                } catch (Exception e) {
                    holder.logoView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_cover_3, null));
                }
            } else {
                com.bumptech.glide.Glide.with(activity).clear(holder.logoView);
                holder.logoView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_cover_3, null));
            }

            // The label prefers logoStationName, then nickname, then name.
            if (station.logoStationName != null) {
                holder.nameView.setText(station.logoStationName);
            } else if (station.nickname != null) {
                holder.nameView.setText(station.nickname);
            } else {
                holder.nameView.setText(station.name);
            }

            // One theme attribute is chosen by the highlight test and then applied to all four
            // text views.
            int textColorAttr;
            // The highlight rule is the same as in the full layout: a non-empty current name equal
            // to station.name or its nickname.
            if (currentStationName != null && !currentStationName.isEmpty() && station.matchesNameOrNickname(currentStationName)) {
                holder.layout.setBackgroundColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorAccent));
                textColorAttr = R.attr.colorStationTextSelected;
            } else {
                holder.layout.setBackgroundColor(RadioDialogs.resolveThemeAttribute(activity, R.attr.colorStationBackground));
                textColorAttr = R.attr.colorStationText;
            }
            holder.nameView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, textColorAttr));
            holder.highQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, textColorAttr));
            holder.lowQualityView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, textColorAttr));
            holder.titleView.setTextColor(RadioDialogs.resolveThemeAttribute(activity, textColorAttr));

            // Car mode hides the flag, stream labels, tag and title, and skips the font-size
            // setting, so only logo and name remain.
            if (AppPreferences.isCarModeOn()) {
                holder.flagView.setVisibility(View.GONE);
                holder.highQualityView.setVisibility(View.GONE);
                holder.lowQualityView.setVisibility(View.GONE);
                holder.musicOnlyTagView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
            } else {
                // Flags default to shown; a missing flag or a disabled preference uses INVISIBLE,
                // so the flag's space is kept.
                if (AppPreferences.getBoolean("PREF_KEY_SHOW_FLAGS", true)) {
                    String countryCode = station.getFlagEmoji();
                    if (countryCode != null) {
                        holder.flagView.setVisibility(View.VISIBLE);
                        holder.flagView.setText(countryCode);
                    } else {
                        holder.flagView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                }

                // Here the same preference defaults to true, so the labels stay hidden in this
                // layout until it is set to false.
                if (AppPreferences.getBoolean("PREF_KEY_SUPPRESS_FAVORITE_LQ_HQ", true)) {
                    holder.highQualityView.setVisibility(View.GONE);
                    holder.lowQualityView.setVisibility(View.GONE);
                } else {
                    holder.highQualityView.setVisibility(View.VISIBLE);
                    if (station.hasLqStream()) {
                        holder.lowQualityView.setVisibility(View.VISIBLE);
                    } else {
                        // Unlike the full row, a missing low-quality stream removes the LQ label
                        // and its space.
                        holder.lowQualityView.setVisibility(View.GONE);
                    }
                }
                station.updateTagView(holder.musicOnlyTagView);

                if (AppPreferences.isTitlePreviewEnabled(activity)) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(station.genre);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
                // Same font-size rule as the full row: sp units, default 16, and a non-numeric
                // value throws.
                int textSizeSp = Integer.parseInt(AppPreferences.getString("PREF_KEY_STATION_FONT_SIZE", "16"));
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            }
        }
        // A new listener is made on every bind so it holds the station now at this position, not
        // one from an earlier bind of the recycled holder.
        holder.layout.setOnClickListener(new StationInfoClickListener(this, station));
        // Car mode hides the options button; otherwise it is shown and gets a listener for this
        // row's station.
        if (AppPreferences.isCarModeOn()) {
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new StationOptionsClickListener(this, station));
        }
    }

    /**
     * Follows the list last stored in stations, which stationsObserver may have replaced.
     */
    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * findViewById returns null for ids the inflated layout lacks. onBindViewHolder() checks only nameView for
     * null.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView musicOnlyTagView;
        public TextView titleView;
        public TextView flagView;
        public TextView highQualityView;
        public TextView lowQualityView;
        public ImageView logoView;
        public ImageView moreButton;
        public ConstraintLayout layout;

        /**
         * Each view is looked up once here, so binds reuse the references instead of searching the
         * row again.
         */
        public StationViewHolder(View itemView) {
            super(itemView);
            musicOnlyTagView = itemView.findViewById(R.id.tvFavoriteStationTagMusicOnly);
            nameView = itemView.findViewById(R.id.tvFavoriteStationName);
            flagView = itemView.findViewById(R.id.tvFavoriteStationFlag);
            highQualityView = itemView.findViewById(R.id.tvFacoriteStationHighQuality);
            lowQualityView = itemView.findViewById(R.id.tvFavoriteStationLowQuality);
            titleView = itemView.findViewById(R.id.tvFavoriteStationTitle);
            moreButton = itemView.findViewById(R.id.ivFavoriteStationMore);
            logoView = itemView.findViewById(R.id.ivFavoriteStationLogo);
            layout = itemView.findViewById(R.id.favoriteStationCompleteLayout);
        }
    }
}
