/*
 * Tests the equalizer screen and RadioPlayer's equalizer against a shadowed device equalizer.
 * DeviceEqualizer answers the parameter queries behind Equalizer's getters: six bands, a range of
 * -1500..1500 mB, and two presets whose band levels come from PRESET_LEVELS by the current preset.
 * setUp clears the static preference, repository and player singletons, so each test starts from
 * freshly initialized preferences. show, choose and bars find the preset list by its position in
 * the layout, click or long-press rows built by its adapter, and read the seek bars back. Bar
 * progress is level + 1500, so level 0 sits at mid-scale 1500.
 */
package com.av.android.radionator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import app.player.AppPreferences;
import app.player.RadioPlayer;
import app.player.StationRepository;

/** The equalizer screen and the player's equalizer, on a device equalizer with six bands and two presets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {
    /**
     * Row 0 holds the levels for preset 0 ("Normal") and row 1 those for preset 1 ("Rock"), one
     * millibel value per band. The screen shows only the first five bands.
     */
    static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0, 0}, {500, 300, -200, 400, 600, 700}};

    /** Stands for a device's equalizer: range -1500..1500 mB, six bands, presets "Normal" and "Rock". */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * The shadowed Equalizer itself, so band-level answers follow whichever preset it
         * currently has.
         */
        @RealObject Equalizer real;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The request buffer is read in native byte order, the order the framework writes it
            // in.
            param.order(ByteOrder.nativeOrder());
            // The second int of a request is the band or preset index. It is present only when the
            // buffer is longer than 4 bytes; otherwise 0 is used.
            int arg = param.limit() > 4 ? param.getInt(4) : 0;
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            switch (param.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS: value.putShort((short) 6); break;
                case Equalizer.PARAM_LEVEL_RANGE: value.putShort((short) -1500).putShort((short) 1500); break;
                // For example, with preset 1 active, band 0 answers 500.
                case Equalizer.PARAM_BAND_LEVEL: value.putShort(PRESET_LEVELS[real.getCurrentPreset()][arg]); break;
                // Band i answers (i + 1) * 1,000,000, so band 0 gives 1,000,000 and band 5 gives
                // 6,000,000.
                case Equalizer.PARAM_CENTER_FREQ: value.putInt((arg + 1) * 1_000_000); break;
                case Equalizer.PARAM_CURRENT_PRESET: value.putShort((short) 0); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: value.putShort((short) 2); break;
                // Names end in a zero byte because the name is cut at the first zero. The wrapped
                // buffer is returned as is, since a name doesn't fit the 4-byte value buffer.
                case Equalizer.PARAM_GET_PRESET_NAME: return Optional.of(ByteBuffer.wrap((arg == 0 ? "Normal\0" : "Rock\0").getBytes()));
                // Every other parameter falls back to Robolectric's own defaults.
                default: return super.getDefaultParameter(param);
            }
            // flip() sets the limit to the bytes written (2 or 4), so the reader sees only those.
            return Optional.of((ByteBuffer) value.flip());
        }
    }

    EqualizerActivity screen;
    ListView presets;

    @Before
    public void setUp() {
        // Static singletons survive between tests in one JVM. They are cleared first so init
        // builds fresh preferences, and the next getters build a new repository and player.
        AppPreferences.prefs = null;
        StationRepository.instance = null;
        RadioPlayer.exoPlayer = null;
        AppPreferences.init(RuntimeEnvironment.getApplication());
    }

    void show(EqualizerActivity activity) {
        screen = activity;
        // The list is the second child of the content root's first child; the on/off switch is its
        // first child. This depends on the screen's layout order.
        presets = (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    void choose(int row, boolean longPress) {
        // A fresh row view from the adapter carries the row's listeners itself, so clicking it
        // works without the list having been laid out.
        View item = presets.getAdapter().getView(row, null, presets);
        if (longPress) item.performLongClick(); else item.performClick();
    }

    int[] bars() {
        int[] progress = new int[screen.seekBars.length];
        for (int i = 0; i < progress.length; i++) progress[i] = screen.seekBars[i].getProgress();
        return progress;
    }

    @Test
    public void screenListsPresetsBarsAndSwitchAndThePlayerFollows() {
        // Creating and starting the service is what builds its RadioPlayer.
        MusicService service = Robolectric.buildService(MusicService.class, new Intent()).create().startCommand(0, 1).get();
        RadioPlayer player = service.player;
        // ExoPlayer reports the stream ready: the player now listens to the settings.
        player.playerListener.onPlaybackStateChanged(null, Player.STATE_READY);
        show(ScreensTest.openFromDrawer(R.id.navigation_drawer_equalizer, EqualizerActivity.class));

        // Rows 0 and 1 are the two own sets, rows 2 and 3 are the device presets "Normal" and
        // "Rock".
        assertEquals(4, presets.getAdapter().getCount());
        assertEquals("Eigene Einstellung 1", presets.getAdapter().getItem(0));
        assertEquals("Rock", presets.getAdapter().getItem(3));
        assertEquals(5, screen.seekBars.length);
        // Max is the width of the range: 1500 - (-1500) = 3000. Progress 1500 is level 0.
        assertEquals(3000, screen.seekBars[4].getMax());
        assertEquals(1500, screen.seekBars[4].getProgress());

        SwitchCompat onOff = (SwitchCompat) ((ViewGroup) presets.getParent()).getChildAt(0);
        onOff.performClick();
        assertTrue(player.equalizer.getEnabled());

        // Choosing Rock sets bar 0 to 500 + 1500 = 2000 and bar 4 to 600 + 1500 = 2100, and hands
        // band 0's 500 to the player.
        choose(3, false);
        assertEquals(2000, screen.seekBars[0].getProgress());
        assertEquals(2100, screen.seekBars[4].getProgress());
        assertEquals(500, player.equalizer.getBandLevel((short) 0));

        VerticalSeekBar bar = screen.seekBars[1];
        long now = SystemClock.uptimeMillis();
        // The bar is vertical with its top at the maximum. A touch at a quarter of the height
        // gives 3/4 of 3000 = 2250, which is level 750. The value is stored for bar 1, and the
        // selected set becomes -1, meaning no row is chosen.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 4f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, bar.getHeight() / 4f, 0));
        assertEquals(2250, AppPreferences.getInt("PREF_KEY_EQUALIZER_SEEKBAR_X1", 0));
        assertEquals(-1, AppPreferences.getInt("PREF_KEY_EQUALIZER_SELECTED_SET", 0));
        assertEquals(750, player.equalizer.getBandLevel((short) 1));
        // The sixth band has no bar and is written as 0 once the bars' own levels apply.
        assertEquals(0, player.equalizer.getBandLevel((short) 5));

        onOff.performClick();
        assertFalse(player.equalizer.getEnabled());
    }

    @Test
    public void presetRowsLoadAndSaveTheStoredLevels() {
        // No MusicService here: only the screen and its preferences take part.
        show(Robolectric.buildActivity(EqualizerActivity.class).setup().get());
        choose(3, false);
        // A long press on own set 0 stores the current bars (Rock's) into it, confirms with a
        // toast and selects set 0.
        choose(0, true);
        assertEquals("Equalizer-Einstellung gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppPreferences.getInt("PREF_KEY_EQUALIZER_SELECTED_SET", -1));
        choose(2, false);
        assertArrayEquals(new int[] {1500, 1500, 1500, 1500, 1500}, bars());
        choose(0, false);
        // Reloading own set 0 brings back Rock's first five levels plus 1500 each.
        assertArrayEquals(new int[] {2000, 1800, 1300, 1900, 2100}, bars());
        // an own set never saved is flat, as every other reader of the levels takes it
        choose(1, false);
        assertArrayEquals(new int[] {1500, 1500, 1500, 1500, 1500}, bars());
        assertEquals(1, AppPreferences.getInt("PREF_KEY_EQUALIZER_SELECTED_SET", -1));
    }
}
