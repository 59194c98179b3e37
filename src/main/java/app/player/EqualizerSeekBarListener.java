package app.player;

import android.widget.SeekBar;

import com.av.android.radionator.EqualizerActivity;

/**
 * Equalizer-seekbar modification listener
 *
 */
public class EqualizerSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    public final short band;
    public final EqualizerActivity activity;

    public EqualizerSeekBarListener(EqualizerActivity activity, short band)
    {
        this.activity = activity;
        this.band = band;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Only changes made by the user are stored and mark a custom set; progress set from code
     * leaves preferences untouched.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Store the level for the band associated with this seek bar.
        if (fromUser)
        {
            // There is one key per band, so band 3 uses PREF_KEY_EQUALIZER_SEEKBAR_X3.
            String prefKey = "PREF_KEY_EQUALIZER_SEEKBAR_X" + this.band;
            AppPreferences.setInt(prefKey, seekBar.getProgress());
            AppPreferences.setInt("PREF_KEY_EQUALIZER_SELECTED_SET", -1); // If seekbar was touched by user a custom set is active now.
            this.activity.presetAdapter.notifyDataSetChanged();
        }
    }
}
