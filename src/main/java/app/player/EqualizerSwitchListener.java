package app.player;

import android.widget.CompoundButton;

import com.av.android.radionator.EqualizerActivity;

/**
 * A class which allows the user to switch the equalizer on and off.
 *
 */
public class EqualizerSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Creates a new listener for equalizer switch.
     *
     * @param activity  The activity the equalizer is running from.
     */
    public EqualizerSwitchListener(EqualizerActivity activity) {
    }

    /**
     * Is called when the switch to control the equalizer is toggled.
     * Stores the switch state in the preferences.
     *
     * @param buttonView The switch that triggered the event.
     * @param isChecked The switch state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The constructor does not keep the activity, so toggling only writes this stored flag.
        AppPreferences.setBoolean("PREF_KEY_EQUALIZER_ON", isChecked);
    }

}
