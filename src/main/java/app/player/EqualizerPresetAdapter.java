/*
 * Lists equalizer sets for a list view: positions 0 and 1 are two user-saved custom sets, and each
 * later position p applies equalizer preset p - 2. The selected position is kept in the preference
 * PREF_KEY_EQUALIZER_SELECTED_SET and highlighted in getView. A tap copies the chosen set's band
 * levels into the active PREF_KEY_EQUALIZER_SEEKBAR_X keys. A long tap on a custom set stores the
 * active levels into it instead. Both call notifyDataSetChanged so the rows redraw with the new
 * highlight.
 */
package app.player;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.av.android.radionator.R;

import java.util.ArrayList;

public class EqualizerPresetAdapter extends BaseAdapter  {

    public Context context;
    /**
     * Read for the band count, and used on a tap to apply a preset and read back its band levels.
     */
    public Equalizer equalizer;
    /**
     * Row labels; their order must match the position rules above, so index 2 onward lines up with
     * preset 0 onward.
     */
    public ArrayList<String> presets;

    public EqualizerPresetAdapter(Context context, ArrayList<String> presets, Equalizer equalizer) {
       this.context = context;
       this.presets = presets;
       this.equalizer = equalizer;
    }

    @Override
    public String getItem(int position) {
        if (position >= presets.size()) {
            return null;
        }

        return presets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        final int pos = position; // Freeze value for later callbacks

        final String setName = getItem(position);

        // A recycled row is reused as is; otherwise a new one is inflated without attaching,
        // because the list view adds it to parent itself.
        if(itemView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            itemView = layoutInflater.inflate(R.layout.equalizer_item, parent, false);
        }

        TextView tvSetName = itemView.findViewById(R.id.tvSetName);
        tvSetName.setText(setName);

        CardView cvEqualizerItem = itemView.findViewById(R.id.EqualizerItemLayout);
        // The default -1 means no set has been chosen yet, so the else branch gives every row the
        // normal colours.
        int selectedSet = AppPreferences.getInt("PREF_KEY_EQUALIZER_SELECTED_SET", -1);
        if (selectedSet >= 0) {
            if (position == selectedSet) {
                cvEqualizerItem.setBackgroundColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationBackgroundSelected));
                tvSetName.setTextColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationTextSelected));
            }
            else {
                cvEqualizerItem.setBackgroundColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationBackground));
                tvSetName.setTextColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationText));
            }
        }
        else {
                cvEqualizerItem.setBackgroundColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationBackground));
                tvSetName.setTextColor(RadioDialogs.resolveThemeAttribute(context, R.attr.colorStationText));
        }

        // Listeners are set again on every bind, because a recycled row may have been bound to
        // another position before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppPreferences.setInt("PREF_KEY_EQUALIZER_SELECTED_SET", pos);

                // Only the first five bands have seekbar keys (X0 to X4), so any extra bands are
                // left out of the copy.
                short numberOfBands = equalizer.getNumberOfBands();
                if (numberOfBands > 5) {
                    numberOfBands = 5;
                }

                // Choosing a custom set copies its saved levels into the active seekbar keys. A
                // band that was never saved reads as 1500, like the active keys.
                if (pos == 0) {
                    for (short i = 0; i < numberOfBands; i++) {
                        int level = AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_CUSTOM_X" + i, 1500);
                        AppPreferences.setInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, level);
                    }
                }
                else if (pos == 1) {
                    for (short i = 0; i < numberOfBands; i++) {
                        int level = AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_CUSTOM_X_2" + i, 1500);
                        AppPreferences.setInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, level);
                    }
                }
                else {
                    // Positions after the two custom sets map to presets from zero, e.g. position
                    // 4 applies preset 2.
                    short preset = (short) (pos - 2);
                    equalizer.usePreset(preset);

                    // Stored levels are offsets from the lowest band level, so a seekbar value
                    // starts at zero.
                    short[] range = equalizer.getBandLevelRange();
                    short minLevel = range[0];

                    for (short i = 0; i < numberOfBands; i++) {
                        // For example, with a minimum of -1500 and a band level of 300, the stored
                        // value is 1800.
                        int level = equalizer.getBandLevel(i) - minLevel;
                        AppPreferences.setInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, level);
                    }
                }

                notifyDataSetChanged(); // Update views
            }
        });

        // A long tap saves the current active levels into the tapped custom slot and makes that
        // slot the selected set.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                short numberOfBands = equalizer.getNumberOfBands();
                if (numberOfBands > 5) {
                    numberOfBands = 5;
                }

                if (pos == 0) {
                    for (short i = 0; i < numberOfBands; i++) {
                        int level = AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, 1500);
                        AppPreferences.setInt("PREF_KEY_EQUALIZER_SEEKBAR_CUSTOM_X" + i, level);
                    }

                    AppPreferences.setInt("PREF_KEY_EQUALIZER_SELECTED_SET", pos);
                }
                else if (pos == 1) {
                    for (short i = 0; i < numberOfBands; i++) {
                        int level = AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_X" + i, 1500);
                        AppPreferences.setInt("PREF_KEY_EQUALIZER_SEEKBAR_CUSTOM_X_2" + i, level);
                    }

                    AppPreferences.setInt("PREF_KEY_EQUALIZER_SELECTED_SET", pos);
                }
                else {
                    // Presets cannot be overwritten, so the event is not consumed and returns
                    // false.
                    return false;
                }

                notifyDataSetChanged();

                Toast.makeText(context, R.string.ToastMessageEqualizerSetSaved, Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        return itemView;
    }
}
