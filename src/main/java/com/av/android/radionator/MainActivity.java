/*
 * Runs the main screen of a radio player: it builds the toolbar, the navigation drawer and a
 * tabbed ViewPager of station lists, all tied to one StationsViewModel and to the
 * MediaSessionHelper held by the pager adapter. onCreate loads stations and favorites, may show
 * the update-text dialog, and registers a preference listener and broadcast receivers; onDestroy
 * stops playback and undoes those registrations. Much of the control flow runs through shared
 * preferences: menu actions and other classes write keys, and the listener reacts by restarting
 * the activity, refreshing the alarm or tab display, or starting the sleep timer. onStart connects
 * the media browser and restarts the station detail updater, and onStop halts that updater. A
 * background task compares a remote station list version with the stored one and starts a download
 * when the two differ.
 */
package com.av.android.radionator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.player.StationsViewModel;
import app.player.AppPreferences;
import app.player.StationRepository;
import app.player.EventLog;
import app.player.RadioDialogs;
import app.player.UpdateTextVersionClickListener;
import app.player.FavoritesFragment;
import app.player.EmptyDialogClickListener2;
import app.player.StationAddDialogListener;
import app.player.ActivityActionListener;
import app.player.AlarmClockClickListener;
import app.player.MainPagerAdapter;
import app.player.StationDisplay;
import app.player.MediaSessionHelper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Implements the drawer's item listener so that onNavigationItemSelected receives the menu picks;
 * onCreate registers this activity on the NavigationView.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Holds the digits typed through the sleep timer dialog buttons. showSleepTimerDialog clears
     * it each time the dialog opens, and the OK handler parses it only when sleepTimerMinutes is
     * 0.
     */
    public StringBuilder sleepTimerDigits = new StringBuilder();
    /**
     * Created in onCreate and released in onDestroy, which removes its observers and preference
     * listener; onStart and onStop drive its handler.
     */
    public StationDisplay stationDisplay;
    public BroadcastReceiver powerSaveReceiver;
    public BroadcastReceiver screenStateReceiver;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Static application context set in onCreate; the preference listener, the receivers and the
     * background station list task log through it.
     */
    public static Context appContext;
    public MainPagerAdapter pagerAdapter;
    public TextView sleepTimerText;
    public ImageView sleepTimerIcon;
    public TextView alarmText;
    public ImageView alarmIcon;
    public SearchView searchView;
    /**
     * Kept so that the OK, cancel and delete buttons inside the dialog's custom view can dismiss
     * the dialog they belong to.
     */
    public androidx.appcompat.app.AlertDialog sleepTimerDialog;
    public TextView sleepTimerValueView;
    /**
     * Preset minutes shown when the dialog opens, taken from the stored value (default 30). Any
     * digit or clear button sets it to 0, so that OK uses the typed digits instead of the preset.
     */
    public int sleepTimerMinutes;
    /**
     * The running countdown, or null when no timer runs. The delete button's visibility and the
     * always-start check in the preference listener both rely on this null state.
     */
    public CountDownTimer sleepTimer;
    public ViewPager viewPager;
    /**
     * Static so that the anonymous preference listener can reach it; it is assigned in onCreate
     * before the listener is registered.
     */
    public static StationsViewModel stationViewModel;
    /**
     * Set to this activity in onCreate; the timer's onFinish uses it as the log context because
     * `this` inside that anonymous class is the CountDownTimer.
     */
    public Activity mainActivity;

    /**
     * Alle Komponenten erzeugen, die vom Anwender gesehen werden. BroadcastReceivers registrieren,
     * SharedPreferences initialisieren, Programmversion im Navigationsmenü anzeigen und bei
     * Bedarf den Update-Dialog anzeigen.
     *
     * onCreate wird nicht bei jedem Wechsel zu dieser Activity aufgerufen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * SharedPreferences verwenden
         */
        appContext = getApplicationContext();
        mainActivity = this;
        // AppPreferences must be initialized before any of the getInt, getBoolean or getThemeStyle
        // calls below, since every later step of onCreate reads preferences.
        AppPreferences.init(this);

        /**
         * ViewModel verwenden, Sender laden und Favoriten einlesen.
         */
        EventLog.log(this, getString(R.string.event_log_start) + "149, Android " + Build.VERSION.RELEASE);
        // ViewModelProvider scoped to this activity returns the same StationsViewModel across
        // configuration changes. The context is set before loadStations runs.
        stationViewModel = new ViewModelProvider(this).get(StationsViewModel.class);
        stationViewModel.context = appContext;
        stationViewModel.loadStations(appContext);
        StationRepository stationRepository = StationRepository.getInstance(appContext);
        stationRepository.reload();
        stationRepository = StationRepository.getInstance(this);
        // Logs how many favorites the repository holds after the reload above.
        EventLog.log(appContext, stationRepository.favorites.size() + getString(R.string.event_log_favorites_loaded));

        /**
         * Update-Text zeigen, wenn sich die Version des Update-Texts geändert hat.
         * Beim ersten Start wird die Version nur gespeichert und der Text nur gezeigt,
         * wenn bereits ein Sender gespeichert wurde.
         */
        int supportedUpdateTextVersion = AppPreferences.getInt("UPDATE_TEXT_VERSION", -1);
        // Inflates the update text layout only to read the version number embedded in it. A stored
        // value of -1 means no version has been saved yet.
        TextView updateFileTextVersionView = getLayoutInflater()
                .inflate(R.layout.update_text, null)
                .findViewById(R.id.update_text_version);
        boolean showUpdateDialog;
        if (updateFileTextVersionView != null) {
            // Integer.valueOf throws NumberFormatException if the view's text is not an integer;
            // nothing here catches it.
            int updateTextFileVersion = Integer.valueOf(updateFileTextVersionView.getText()
                    .toString());
            // On the first run the layout version is only stored. The dialog then shows only when
            // LastStationName is non-empty, which is the case only when a station name was already
            // saved before this key existed.
            if (supportedUpdateTextVersion == -1) {
                AppPreferences.setInt("UPDATE_TEXT_VERSION", updateTextFileVersion);
                showUpdateDialog = !AppPreferences.getString("LastStationName", "").isEmpty();
            }
            else {
                // Otherwise the dialog shows whenever the versions differ: for example, a stored 3
                // and a layout value of 4 give true, while 4 and 4 give false.
                showUpdateDialog = updateTextFileVersion != supportedUpdateTextVersion;
            }
        }
        else {
            // Without the version view there is nothing to compare, so no dialog is shown.
            showUpdateDialog = false;
        }
        if (showUpdateDialog) {
            int version;
            String title = getString(R.string.title_activity_update_text);
            // Inflates the layout a second time because this view becomes the dialog's content;
            // the first inflation served only to read the version.
            View view = getLayoutInflater().inflate(R.layout.update_text, null);
            version = Integer.valueOf(((TextView) view.findViewById(R.id.update_text_version))
                    .getText()
                    .toString());
            // The OK button gets an UpdateTextVersionClickListener built with the version read
            // from the layout.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new UpdateTextVersionClickListener(version))
                    .create();
            dialog.show();
        }

        // Theme festlegen, bevor das Layout erzeugt wird.
        setTheme(AppPreferences.getThemeStyle());


        /**
         * Erzeuge das Layout des Hauptbildschirms.
         */
        setContentView(R.layout.drawer_main);
        // The toolbar must be installed as the support action bar before the drawer toggle below
        // attaches to it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        /**
         * Sleep-Timer-Text und -Icon erzeugen und Listener für den Sleep-Timer-Text setzen.
         * Icon nur anzeigen wenn ein Timer läuft.
         */
        sleepTimerText = findViewById(R.id.toolbar_tv_sleep_timer);
        // A tap on the remaining-time text is handled by ActivityActionListener, which receives
        // this activity.
        sleepTimerText.setOnClickListener(new ActivityActionListener(this));
        sleepTimerIcon = findViewById(R.id.toolbar_iv_sleep_timer);
        // The icon stays hidden until the running timer's first onTick makes it visible.
        sleepTimerIcon.setVisibility(View.GONE);

        /**
         * Alarm-Text und -Icon erzeugen und Listener für den Alarm-Text setzen.
         */
        alarmText = findViewById(R.id.toolbar_tv_alarm_clock);
        alarmText.setOnClickListener(new AlarmClockClickListener(this));
        alarmIcon = findViewById(R.id.toolbar_iv_alarm_clock);
        // updateAlarmDisplay reads alarmText and alarmIcon, so it can only run after both views
        // have been looked up.
        updateAlarmDisplay();

        // StationDisplay receives both the application context and this activity.
        stationDisplay = new StationDisplay(appContext, this);

        Toolbar toolbarDrawer = findViewById(R.id.toolbar);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button; the two string resources
        // describe the open and close actions.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbarDrawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        // Toggle als Drawer-Listener registrieren und seinen Zustand an den Drawer anpassen.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();


        /**
         * Navigation-Drawer initialisieren und Versionsnummer im Navigationsmenü setzen.
         * Benötigt setNavigationItemSelectedListener() um das Ereignis zu erhalten, wenn der Benutzer einen Menüpunkt auswählt.
         */
        final NavigationView navigationView = findViewById(R.id.nav_view);
        // Without this registration, drawer item taps would not reach onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView textViewVersion = headerView.findViewById(R.id.tvAppVersionString);
        if (textViewVersion != null) {
            // Shows a fixed version string that matches the literal written to the start log entry
            // above.
            textViewVersion.setText("Version 149");
        }

        /**
         * Registriere Listener für die Einstellungsänderungen.
         */
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Receives every change to the default shared preferences, including those this
                // class makes itself, such as the car mode toggle from the drawer or the car icon.
                switch (key) {
                    // Once the flag for a newly created station list changes, the stations are
                    // reloaded into the view model.
                    case "PREF_KEY_SIGNAL_STATION_LIST_CREATED":
                        if (stationViewModel != null) {
                            stationViewModel.loadStations(getApplicationContext());
                        }
                        break;
                    case "PREF_KEY_BUFFER_TIME":
                    case "PREF_KEY_COLOR_BARS":
                    case "colorTheme":
                    /**
                     * Hauptfenster neu starten, wenn sich Theme, Farbleisten oder Pufferzeit ändern.
                     */
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts a fresh MainActivity and finishes
                    // the current task. onCreate then reapplies the theme, the bar colors and the
                    // buffer settings, and this instance's onDestroy runs its cleanup.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                    case "AlarmOnOff":
                    case "AlarmHour":
                    case "AlarmMinute":
                        // Any of the three alarm keys refreshes the toolbar alarm time and its
                        // visibility.
                        updateAlarmDisplay();
                        break;
                    case "PREF_KEY_KEEP_SCREEN_ON":
                        applyKeepScreenOn();
                        break;
                    // The playback state is written to preferences as an int, so this key serves
                    // as the signal that playback changed.
                    case "PREF_KEY_PLAYBACK_STATE_CHANGE":
                        if (AppPreferences.getBoolean("PREF_KEY_ALWAYS_START_WITH_SLEEP_TIMER", false)) {
                            PlaybackStateCompat state = stationViewModel.playbackState.getValue();
                            if (state != null) {
                                // A timer starts only while playing and only when none runs yet,
                                // so repeated playing signals do not restart the countdown. The
                                // stored minutes are used, defaulting to 30.
                                if (state.getState() == PlaybackStateCompat.STATE_PLAYING && sleepTimer == null) {
                                    EventLog.log(getApplicationContext(), "Sleep timer start because option set to always start with sleep timer");
                                    startSleepTimer(AppPreferences.getInt("PREF_KEY_SLEEP_TIMER_VALUE", 30));
                                }
                            }
                        }
                        // When playback pauses, the station list update check runs on a
                        // single-thread executor. shutdown() lets the submitted task finish and
                        // then releases the thread.
                        if (AppPreferences.getInt("PREF_KEY_PLAYBACK_STATE_CHANGE", PlaybackStateCompat.STATE_NONE) == PlaybackStateCompat.STATE_PAUSED) {
                            ExecutorService executor = Executors.newFixedThreadPool(1);
                            executor.submit(stationListUpdateTask);
                            executor.shutdown();
                        }
                        break;
                    case "PREF_KEY_REMOVE_TABS":
                        // Both the remove-tabs key and the car mode key recompute tab and car icon
                        // visibility.
                        updateTabsForCarMode();
                        break;
                    case "PREF_KEY_CARMODE_ON_OFF":
                        updateTabsForCarMode();
                        break;
                    default:
                }
            }
        };

        // Registered on the application context's default preferences; onDestroy unregisters it
        // from the same instance.
        PreferenceManager
                .getDefaultSharedPreferences(appContext)
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        // The adapter owns the MediaSessionHelper (stateHolder) that onStart connects and
        // onDestroy tears down; it also receives the search text.
        pagerAdapter = new MainPagerAdapter(
                getSupportFragmentManager(),
                appContext,
                this
        );

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The same colorDisplay attribute is used for the indicator and for both text states, so
        // selected and unselected tabs share one color.
        tabLayout.setSelectedTabIndicatorColor(RadioDialogs.resolveThemeAttribute(this, R.attr.colorDisplay));
        tabLayout.setTabTextColors(RadioDialogs.resolveThemeAttribute(this, R.attr.colorDisplay), RadioDialogs.resolveThemeAttribute(this, R.attr.colorDisplay));

        /**
         * ViewPager und Tabs miteinander verbinden.
         */
        TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        // Two listeners keep the pager and the tabs in sync both ways: swiping selects a tab, and
        // tapping a tab changes the page.
        viewPager.addOnPageChangeListener(pageChangeListener);
        TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Applies the stored car mode and remove-tabs settings once at startup; after that, the
        // preference listener keeps them current.
        updateTabsForCarMode();

        /**
         * Zusätzliche Einrichtung nur vor Android 5.0; Fehler werden ignoriert.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Runs only below Lollipop. Both Play Services exceptions are swallowed, so
                // startup goes on when the provider cannot be installed.
                ProviderInstaller.installIfNeeded(this);
            }
            catch (GooglePlayServicesRepairableException e) {
            }
            catch (GooglePlayServicesNotAvailableException e) {

            }
        }

        /**
         * BroadcastReceiver wird benötigt um Powersave-Ereignisse zu erhalten.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Logs whether power save mode is now on or off, as reported by
                        // RadioDialogs.isPowerSaveMode.
                        if (RadioDialogs.isPowerSaveMode(context)) {
                            EventLog.log(appContext, getString(R.string.event_log_energy_save_mode_switched_on));
                        }
                        else {
                            EventLog.log(appContext, getString(R.string.event_log_energy_save_mode_switched_off));
                        }
                    }
                    else {
                        EventLog.log(appContext, getString(R.string.event_log_changed_energy_save_mode));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // Registered on the activity context under the Lollipop check; onDestroy unregisters
            // it under the same check.
            registerReceiver(powerSaveReceiver, filter);
        }

        /**
         * BroadcastReceiver für das Ein- und Ausschalten des Bildschirms.
         */
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                }
            }
        };
        // One receiver covers both the screen-on and the screen-off actions.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenStateFilter);

        // Handles the launching intent here; intents that arrive while the activity runs come
        // through onNewIntent.
        handleIntent(getIntent());

        // Checks for a station list update once per onCreate on a background thread, because
        // Android does not allow network access on the main thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(stationListUpdateTask);
        executor.shutdown();

        // Bar colors can only be set from Lollipop on, and only when the color bars option is
        // enabled; both bars take the theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppPreferences.getBoolean("PREF_KEY_COLOR_BARS", false)) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,AppPreferences.getThemeColor()));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this,AppPreferences.getThemeColor()));
        }

        // Applies the stored keep-screen-on choice; the preference listener reapplies it whenever
        // the key changes.
        applyKeepScreenOn();
    }

    /**
     * Paar Aufräumungen, da die App und das Fenster sich schließen
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback through the transport controls if a media session is available.
        if (MediaSessionHelper.getTransportControls() != null) {
            MediaSessionHelper.getTransportControls().stop();
        }
        if (pagerAdapter != null) {
            if (MediaSessionHelper.getTransportControls() != null) {
                MediaSessionHelper.getTransportControls().stop();
            }
            // The helper is held by the pager adapter; without it, there is no controller or
            // browser to release.
            MediaSessionHelper mediaSessionHelper = pagerAdapter.stateHolder;
            if (mediaSessionHelper != null) {
                MediaControllerCompat mediaController = MediaSessionHelper.mediaController;
                if (mediaController != null) {
                    // Unregisters the metadata callback and clears the static controller, so the
                    // sleep timer's onFinish sees null and sends no command.
                    mediaController.unregisterCallback(mediaSessionHelper.metadataCallback);
                    MediaSessionHelper.mediaController = null;
                }
                MediaBrowserCompat mediaBrowser = mediaSessionHelper.browser;
                // Disconnects only a connected browser and then clears it; onStart creates a new
                // browser whenever this field is null.
                if (mediaBrowser != null && mediaBrowser.isConnected()) {
                    mediaSessionHelper.browser.disconnect();
                    mediaSessionHelper.browser = null;
                }
                // Wiedergabestatus auf "gestoppt" setzen
                long elapsedRealtime = SystemClock.elapsedRealtime();
                StationsViewModel viewModel = mediaSessionHelper.viewModel;
                // Publishes a STOPPED state with position 0, speed 1.0 and the current
                // elapsedRealtime, so observers of playbackState see playback as stopped.
                PlaybackStateCompat stoppedState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0F,
                        elapsedRealtime).build();
                viewModel.playbackState.setValue(stoppedState);
            }
            pagerAdapter = null;
        }
        if (stationDisplay != null) {
            StationsViewModel viewModel = stationDisplay.viewModel;
            if (viewModel != null) {
                // Removes the four observers StationDisplay placed on the view model's LiveData,
                // so they no longer call into the destroyed display.
                viewModel.streamTitle.removeObserver(stationDisplay.streamTitleObserver);
                stationDisplay.viewModel.currentStation.removeObserver(stationDisplay.stationObserver);
                stationDisplay.viewModel.subtitle.removeObserver(stationDisplay.yearObserver);
                stationDisplay.viewModel.playbackState.removeObserver(stationDisplay.playbackStateObserver);
            }
            if (stationDisplay.preferenceListener != null) {
                AppCompatActivity activity = stationDisplay.activity;
                if (activity != null) {
                    // Unregisters the display's own preference listener through the activity it
                    // holds.
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .unregisterOnSharedPreferenceChangeListener(stationDisplay.preferenceListener);
                }
            }
            stationDisplay = null;
        }
        if (preferenceListener != null) {
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
        if (screenStateReceiver != null) {
            // Both receivers were registered on this activity in onCreate; each is unregistered
            // once and its field is cleared.
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerSaveReceiver != null) {
                unregisterReceiver(powerSaveReceiver);
                powerSaveReceiver = null;
            }
        }
        // Cancels the countdown, so onFinish cannot send a pause after the activity is gone; it
        // also hides the timer views.
        cancelSleepTimer();
    }

    /**
     * Wird bei jedem Start der Activity aufgerufen.
     * Schalte den ViewPager wieder auf die zuletzt angezeigte Seite.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Restores the last page, defaulting to 2. Values above 3 are clamped to 3: for example, a
        // stored 5 becomes 3. Values below 0 are not clamped.
        int lastPosition = AppPreferences.getInt("LastFragment", 2);
        if (lastPosition > 3)
            lastPosition = 3;
        viewPager.setCurrentItem(lastPosition);

        if (pagerAdapter != null) {
            MediaSessionHelper mediaSessionHelper = pagerAdapter.stateHolder;
            if (mediaSessionHelper != null) {
                // Fetches the view model again from the helper's own activity before connecting
                // the browser.
                mediaSessionHelper.viewModel = new ViewModelProvider(mediaSessionHelper.activity)
                        .get(StationsViewModel.class);
                // MediaBrowser für den MusicService bei Bedarf erzeugen
                if (mediaSessionHelper.browser == null) {
                    // A browser is created only when none exists, with a root hint bundle that
                    // names the caller and points at MusicService.
                    Bundle rootHints = new Bundle();
                    rootHints.putString("GET_ROOT_CALLER", "MediaBrowserAdapter");
                    mediaSessionHelper.browser = new MediaBrowserCompat(mediaSessionHelper.mContext,
                            new ComponentName(mediaSessionHelper.mContext, MusicService.class),
                            mediaSessionHelper.browserCallback, rootHints);
                }
                // For an unconnected browser, disconnect and then connect restart the connection
                // attempt; a browser that is already connected is left alone.
                if (!mediaSessionHelper.browser.isConnected()) {
                    mediaSessionHelper.browser.disconnect();
                    mediaSessionHelper.browser.connect();
                }
            }
        }
        if (stationDisplay != null) {
            Handler handler = stationDisplay.handler;
            if (handler != null) {
                // Removing before posting leaves exactly one pending updater, even when onStart
                // runs repeatedly.
                handler.removeCallbacks(stationDisplay.detailsUpdater);
                stationDisplay.handler.post(stationDisplay.detailsUpdater);
            }
        }
    }

    /**
     * Entfernt ausstehende Aktualisierungen der Senderanzeige.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (stationDisplay != null) {
            Handler handler = stationDisplay.handler;
            if (handler != null) {
                // Stops further detail updates while the activity is not visible; onStart posts
                // the updater again.
                handler.removeCallbacks(stationDisplay.detailsUpdater);
            }
        }
    }

    /**
     * Erzeuge das Optionsmenü
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        // The SearchView is the menu item's action view, and its close button is replaced by the
        // custom handler below.
        searchView = (SearchView) item.getActionView();
        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty query, the close button collapses the search field; otherwise it
                // only clears the text and submits the empty query.
                if (searchView.getQuery().toString().isEmpty()) {
                    searchView.setIconified(true);
                }
                else {
                    searchView.setQuery("", true);
                }
            }
        });
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                return false;
                            }
                            @Override
                            public boolean onQueryTextChange(String newText) {
                                // Every text change, including clearing to "", is forwarded to the
                                // pager adapter's applySearch; returning false keeps the default
                                // handling.
                                pagerAdapter.applySearch(newText);
                                return false;
                            }
                        }
            );
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
            searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View searchView, boolean focus) {
                }
            });
        }

        // Returning true makes the menu appear.
        return true;
    }

    /**
     * Neues Intent an die laufende Activity verarbeiten.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not call setIntent, so getIntent() in onResume still returns the intent
        // that first launched the activity.
        handleIntent(intent);
    }

    /**
     * Setzt die Weckanforderung, wenn die Activity vom Wecker gestartet wurde.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sets the Alarm flag only when the extra AlarmClockReceiver is the string "true"; a
        // missing extra or any other value leaves the flag untouched.
        if (getIntent() != null && getIntent().getExtras() != null)  {
            Bundle extras = getIntent().getExtras();
            if (extras.getString("AlarmClockReceiver") != null) {
                if (extras.getString("AlarmClockReceiver").equals("true")) {
                    AppPreferences.setBoolean("Alarm", true);
                }
            }
        }
    }

    /**
     * Lese den Text aus der Knopfbeschriftung des Sleep-Timers aus und hänge ihn an die
     * Anzeige an.
     */
    public void sleepTimerButtonClick(View view) {
        // Appends the pressed button's label to the digit buffer: for example, pressing 4 and then
        // 5 shows "45". Zeroing sleepTimerMinutes makes OK parse the digits.
        sleepTimerMinutes = 0;
        String buttonText = ((TextView) view).getText().toString();
        sleepTimerDigits.append(buttonText);
        sleepTimerValueView.setText(sleepTimerDigits.toString());
    }

    /**
     * Clears both the preset and the typed digits; pressing OK now leads to startSleepTimer(0),
     * which is rejected with a toast.
     */
    public void sleepTimerClearClick(View view) {
        sleepTimerMinutes = 0;
        sleepTimerDigits.setLength(0);
        sleepTimerValueView.setText(sleepTimerDigits.toString());
    }

    /**
     * Beim Drücken auf einen Menüpunkt im Hamburger-Dropdown-Menü eine neue Activity aufrufen.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stays null for items that act in place, such as car mode, sleep timer, add station,
        // rating and quit; only a non-null intent is started below.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.navigation_drawer_anleitung:
                intent = new Intent(getApplicationContext(), AnleitungActivity.class);
                break;
            case R.id.navigation_drawer_automode_on_off:
                // Flips the car mode preference; the preference listener then calls
                // updateTabsForCarMode.
                AppPreferences.setBoolean("PREF_KEY_CARMODE_ON_OFF", !AppPreferences.getBoolean("PREF_KEY_CARMODE_ON_OFF", false));
                break;
            case R.id.navigation_drawer_ereignis_log:
                intent = new Intent(getApplicationContext(), EreignisLogActivity.class);
                break;
            case R.id.navigation_drawer_settings:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                break;
            case R.id.navigation_drawer_email:
                intent = new Intent(getApplicationContext(), EmailActivity.class);
                break;
            case R.id.navigation_drawer_sleep_timer:
                showSleepTimerDialog();
                break;
            case R.id.navigation_drawer_add_station:
                // Skips the dialog while the activity is finishing, so no dialog is shown on a
                // closing window.
                if (!isFinishing()) {
                    View v = getLayoutInflater().inflate(R.layout.add_station,
                            null);
                    final EditText etName = v.findViewById(R.id.etName);
                    final EditText etStreamUrl = v.findViewById(R.id.etStreamUrl);
                    final EditText etLqStreamUrl = v.findViewById(R.id.etLqStreamUrl);
                    final EditText etLogoUrl = v.findViewById(R.id.etLogoUrl);
                    final EditText etCountrycode = v.findViewById(R.id.etCountryCode);
                    final TextView addStationHelpText = v.findViewById(R.id.addStationHelpText);
                    addStationHelpText.setVisibility(View.VISIBLE);
                    // Prefills the fields with a scheme prefix, "optional" placeholders and a
                    // default country code.
                    etStreamUrl.setText("http://");
                    etLqStreamUrl.setText("optional");
                    etLogoUrl.setText("optional");
                    etCountrycode.setText("DE");

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.ADD_STATIONS_LABEL));
                    builder.setView(v);
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(R.string.CANCEL_BUTTON), new EmptyDialogClickListener2(this));
                    // "OK"-Knopf ohne eigenen Listener
                    builder.setPositiveButton("OK", null);
                    final androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new StationAddDialogListener(this, dialog, etName, etStreamUrl, etLqStreamUrl, etLogoUrl, etCountrycode));
                    dialog.show();
                }
                break;
            case R.id.navigation_drawer_rate_app:
                // Tries the store app's market URI first. If no app handles it, a web URL for the
                // same package is opened through startActivitySafely, which gets an error text for
                // when no browser exists.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    RadioDialogs.startActivitySafely(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())),
                            this, getString(R.string.error_message_no_browser));
                }
                break;
            case R.id.navigation_drawer_beenden:
                EventLog.log(this, "Benutzer beendet App aus dem Menü");
                // Finishes the activity directly; onDestroy then stops playback and releases
                // everything.
                super.finish();
                break;
            case R.id.navigation_drawer_equalizer:
                // The equalizer and the alarm clock screens are available only from KitKat on;
                // older versions show a "not supported" toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(getApplicationContext(), EqualizerActivity.class);
                }
                else {
                    Toast.makeText(this, R.string.ToastMessageNotSupported, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.navigation_drawer_alarm_clock:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(getApplicationContext(), AlarmClock.class);
                }
                else {
                    Toast.makeText(this, R.string.ToastMessageNotSupported, Toast.LENGTH_LONG).show();
                }
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // The drawer is closed after every item, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public final void showSleepTimerDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View sleepTimerView = inflater.inflate(R.layout.sleep_timer_dialog, null);
        builder.setView(sleepTimerView);
        // Each opening clears typed digits and presets the minutes from the last stored value
        // (default 30), which the value view then shows.
        sleepTimerDigits.setLength(0);
        sleepTimerMinutes = AppPreferences.getInt("PREF_KEY_SLEEP_TIMER_VALUE", 30);
        sleepTimerValueView = sleepTimerView.findViewById(R.id.sleep_timer_value);
        sleepTimerValueView.setText(Integer.toString(sleepTimerMinutes));

        CheckBox checkboxAlwaysStartwithTimer = sleepTimerView.findViewById(R.id.checkboxAlwaysStartwithTimer);
        if (checkboxAlwaysStartwithTimer != null) {
            boolean alwaysStartWithTimer = AppPreferences.getBoolean(
                    "PREF_KEY_ALWAYS_START_WITH_SLEEP_TIMER",
                    false
            );
            checkboxAlwaysStartwithTimer.setChecked(alwaysStartWithTimer);
            // The checkbox writes its preference immediately, not on OK, so canceling the dialog
            // keeps the change.
            checkboxAlwaysStartwithTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPreferences.setBoolean(
                            "PREF_KEY_ALWAYS_START_WITH_SLEEP_TIMER",
                            isChecked
                    );
                }
            });
        }
        else {
            EventLog.log(this, "Fehler: Checkbox immer mit Sleep Timer starten nicht gefunden.");
        }

        TextView okButton = sleepTimerView.findViewById(R.id.sleep_timer_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A preset is used as is: opening with a stored 45 and pressing OK starts 45
                // minutes. After typing "90" the preset is 0, so "90" is parsed and 90 minutes
                // start.
                if (sleepTimerMinutes > 0) {
                    startSleepTimer(sleepTimerMinutes);
                } else {
                    if (sleepTimerDigits.length() > 0) {
                        int minutes;
                        try {
                            minutes = Integer.parseInt(sleepTimerDigits.toString());
                        } catch (NumberFormatException e) {
                            EventLog.log(appContext, "Fehler: Der Timerwert " + sleepTimerDigits.toString() + " ist nicht gültig.");
                            Toast.makeText(getApplicationContext(), R.string.ToastMessageWrongSleepTimer, Toast.LENGTH_LONG).show();
                            return;
                        }
                        startSleepTimer(minutes);
                    }
                    else {
                        // A cleared value with no digits passes 0, which startSleepTimer rejects
                        // with its toast; the dialog still closes below.
                        startSleepTimer(0);
                    }
                }
                if (sleepTimerDialog != null) {
                    sleepTimerDialog.dismiss();
                }
            }
        });
        TextView cancelButton = sleepTimerView.findViewById(R.id.sleep_timer_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sleepTimerDialog != null) {
                    sleepTimerDialog.dismiss();
                }
            }
        });
        TextView deleteButton = sleepTimerView.findViewById(R.id.sleep_timer_delete);
        // The delete button appears only while a timer runs, and cancels it before closing the
        // dialog.
        if (sleepTimer != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSleepTimer();
                    if (sleepTimerDialog != null) {
                        sleepTimerDialog.dismiss();
                    }
                }
            });
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }
        // Stored in the field so that the button listeners created above can dismiss this dialog.
        sleepTimerDialog = builder.create();
        sleepTimerDialog.show();
    }

    /**
     * Startet den Sleep-Timer mit der angegebenen Minutenzahl (1 bis 1440).
     */
    public final void startSleepTimer(int timerMinutes) {
        // The power save state is logged each time a timer start is requested, even before the
        // range check.
        EventLog.log(this, "Sleep Timer gestartet: " + timerMinutes + " Minuten");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (RadioDialogs.isPowerSaveMode(getApplicationContext())) {
                EventLog.log(getApplicationContext(), getString(R.string.event_log_energy_save_mode_switched_on));
            }
            else {
                EventLog.log(getApplicationContext(), getString(R.string.event_log_energy_save_mode_switched_off));
            }
        }
        // Accepts 1 to 1440 minutes. Out-of-range values show a toast and return without touching
        // a running timer or the stored value.
        if (timerMinutes <= 0 || timerMinutes > 1440) {
            Toast.makeText(getApplicationContext(), R.string.ToastMessageWrongSleepTimer, Toast.LENGTH_LONG).show();
            return;
        }
        // Only valid values are stored, so the next dialog opens with this preset.
        AppPreferences.setInt("PREF_KEY_SLEEP_TIMER_VALUE", timerMinutes);
        // Cancels any running timer before it is replaced; the views stay hidden until the new
        // timer's first tick.
        cancelSleepTimer();
        // Converts minutes to milliseconds as a long: for example, 30 gives 1,800,000 ms.
        long sleepTimerValueMillis = ((long)timerMinutes) * 60 * 1000;
        // Ticks every 1000 ms, and each tick refreshes the remaining time in the toolbar.
        sleepTimer = new CountDownTimer(sleepTimerValueMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                    if (sleepTimerText != null) {
                        sleepTimerIcon.setVisibility(View.VISIBLE);
                        sleepTimerText.setVisibility(View.VISIBLE);

                        // Restzeit in Stunden, Minuten und Sekunden
                        long remainingSeconds = millisUntilFinished / 1000;
                        long remainingMinutes = remainingSeconds / 60;
                        long remainingHours = remainingMinutes / 60;
                        long remainingMinutes2 = remainingMinutes % 60;
                        long remainingSeconds2 = remainingSeconds % 60;

                        if (remainingHours > 0) {
                            sleepTimerText.setText(
                                    String.format(
                                            Locale.getDefault(),
                                            "%d:%02d:%02d",
                                            remainingHours,
                                            remainingMinutes2,
                                            remainingSeconds2
                                    )
                            );
                        } else {
                            sleepTimerText.setText(
                                    String.format(
                                            Locale.getDefault(),
                                            "%02d:%02d",
                                            remainingMinutes2,
                                            remainingSeconds2
                                    )
                            );
                        }
                    }
            }
            @Override
            public void onFinish() {
                // onFinish first cancels, which clears the field and hides the views, so a new
                // timer can start. It then sends the custom pause command through the static
                // controller if one is set.
                if (sleepTimerText != null) {
                    cancelSleepTimer();
                    EventLog.log(mainActivity, "Sleep Timer abgelaufen");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (RadioDialogs.isPowerSaveMode(getApplicationContext())) {
                            EventLog.log(getApplicationContext(), getString(R.string.event_log_energy_save_mode_switched_on));
                        }
                        else {
                            EventLog.log(getApplicationContext(), getString(R.string.event_log_energy_save_mode_switched_off));
                        }
                    }
                    if (MediaSessionHelper.mediaController != null) {
                        MediaSessionHelper.mediaController.sendCommand("COMMAND_PAUSE_FROM_SLEEP_TIMER", null, null);
                    }
                }
            }
        }.start();
    }

    /**
     * Aktualisiere das Icon mit dem Weckerzeitpunkt.
     */
    public final void updateAlarmDisplay() {
        // The toolbar shows the alarm time only while AlarmOnOff is set, defaulting to 7:00, which
        // is formatted as "07:00".
        if (AppPreferences.getBoolean("AlarmOnOff", false)) {
            int alarmHour = AppPreferences.getInt("AlarmHour", 7);
            int alarmMinute = AppPreferences.getInt("AlarmMinute", 0);
            alarmText.setVisibility(View.VISIBLE);
            alarmIcon.setVisibility(View.VISIBLE);
            alarmText.setText(String.format(Locale.getDefault(), "%02d:%02d", alarmHour, alarmMinute));
        }
        else {
            alarmText.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Intent-Handler für die Sprachsuche und das Homescreen-Widget.
     */
    public void handleIntent(Intent intent) {
        // Intents without an action are ignored.
        if (intent == null) {
            return;
        }
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        // A voice search intent is logged and its query read from the SearchManager extra.
        if (intentAction.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            Bundle extras = intent.getExtras();
            EventLog.log(this, "Voice search");
            String query = extras.getString(SearchManager.QUERY);
        }
        else if (intentAction.startsWith("HOME_SCREEN_WIDGET_INTENT")){
            EventLog.log(this, "Move task to back");
            moveTaskToBack(true);
        }
    }

    /**
     * Apply keep screen on option
     */
    public final void applyKeepScreenOn() {
        // Adds or clears the window flag, so toggling the preference takes effect without a
        // restart.
        if (AppPreferences.getBoolean("PREF_KEY_KEEP_SCREEN_ON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Can be called when no timer runs. It uses sleepTimerText and sleepTimerIcon without null
     * checks, so it must only run after onCreate has looked them up.
     */
    public final void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        sleepTimerText.setVisibility(View.GONE);
        sleepTimerIcon.setVisibility(View.GONE);
    }

    /**
     * Listener handed to every FileDownloadTask started by the update task; it overrides nothing.
     */
    public FileDownloadTask.DownloadListener downloadListener = new FileDownloadTask.DownloadListener() {};

    /**
     * Prüft auf dem Server, ob eine neue Senderliste vorliegt, und lädt sie gegebenenfalls herunter.
     */
    public Runnable stationListUpdateTask = new Runnable() {
        @Override
        public void run() {
            // When Wi-Fi is required but unavailable, the check only writes a log entry and
            // downloads nothing.
            if (RadioDialogs.isWifiRequiredButUnavailable(getApplicationContext())) {
                EventLog.log(appContext, appContext.getString(R.string.NoDownloadOfStationList));
            }
            else {
                try {
                    // Fetches the remote settings text with a 5-second connect timeout.
                    URL url = new URL("http://stations.example/settings.txt");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000); //5 Sekunden
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    int versionCode = 0;
                    // Scans line by line for a line that is exactly
                    // list_of_stations=<value>=list_of_stations: for example,
                    // "list_of_stations=12=list_of_stations" gives 12. If no line matches,
                    // versionCode stays 0.
                    while ((line = in.readLine()) != null) {
                        Pattern pattern = Pattern.compile("list_of_stations=(.+)=list_of_stations");
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            versionCode = Integer.parseInt(matcher.group(1));
                            break;
                        }
                    }
                    in.close();

                    // The stored default is -1, so the first successful check always starts a
                    // download. The new version is stored before the download starts.
                    if (versionCode != AppPreferences.getInt("PREF_KEY_SIGNAL_STATION_LIST_VERSION", -1)) {
                        EventLog.log(appContext, getString(R.string.log_entry_station_list_update_found));
                        AppPreferences.setInt("PREF_KEY_SIGNAL_STATION_LIST_VERSION", versionCode);
                        String fileUrl = "http://stations.example/abc.def";
                        // The download target is a file in the app's private files directory.
                        String filePath = new File(appContext.getFilesDir(), "abc.def").toString();
                        new FileDownloadTask(downloadListener).execute(fileUrl, filePath);
                    }
                    else {
                        EventLog.log(appContext, getString(R.string.log_entry_station_list_no_update_found));
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Zweimal Zurück drücken beendet die App.
     */
    public boolean backPressedOnce = false;
    /**
     * A back press first collapses an open search field, then closes an open drawer; only when
     * neither is open does it count toward the two presses that quit.
     */
    @Override
    public void onBackPressed() {
        // Close search view
        if (searchView != null) {
            if (! searchView.isIconified()) {
                searchView.setIconified(true);
                return;
            }
        }
        // First close navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (backPressedOnce) {
            EventLog.log(this, "Benutzer drückt 2x zurück");
            super.finish();
        }
        else {
            EventLog.log(this, "Benutzer drückt zurück");

            // The flag resets after 2000 ms, so a second press quits only within those two
            // seconds; a later press starts over with the toast.
            backPressedOnce = true;
            Toast.makeText(this, R.string.TipCloseApp, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Car mode hides the tabs and shows the car icon, and tapping the icon turns car mode off; the
     * preference listener then calls this method again. Without car mode, the remove-tabs option
     * decides whether the tabs show. If either view is missing, nothing changes.
     */
    public final void updateTabsForCarMode() {
        TabLayout tabLayout = findViewById(R.id.tabs);
        ImageView toolbar_iv_carmode = findViewById(R.id.toolbar_iv_carmode);
        if (tabLayout != null && toolbar_iv_carmode != null) {
            if (AppPreferences.isCarModeOn()) {
                tabLayout.setVisibility(View.GONE);
                toolbar_iv_carmode.setVisibility(View.VISIBLE);
                toolbar_iv_carmode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPreferences.setBoolean("PREF_KEY_CARMODE_ON_OFF", false);
                    }
                });
            } else {
                if (AppPreferences.getBoolean("PREF_KEY_REMOVE_TABS", false)) {
                    tabLayout.setVisibility(View.GONE);
                } else {
                    tabLayout.setVisibility(View.VISIBLE);
                }
                toolbar_iv_carmode.setVisibility(View.GONE);
            }
        }
    }
}
