/*
 * Builds the favorites settings screen and handles its actions: importing and exporting favorites
 * as playlist files, clearing all favorites, sorting them by name, and showing the ad-blocker
 * summary. Click listeners registered in onCreate start pickers with request codes 654 (import)
 * and 987 (export). onActivityResult gets the chosen URI: for export it writes an M3U file
 * directly, for import it stores importUri and posts importRunnable. importRunnable checks the
 * header line and hands the reader to importStations, which parses M3U, PLS or XSPF entries and
 * then saves them as favorites through AppPreferences and StationRepository.
 */
package app.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.av.android.radionator.AdBlockSelectionPreferences;
import com.av.android.radionator.MainActivity;
import com.av.android.radionator.R;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A simple PreferenceFragment for displaying and modifying the app's preferences.
public class FavoritesSettingsFragment extends PreferenceFragment
{
	/**
	 * Used as the context for exported stream URLs and handed to the ad-block preference in
	 * onStart. SettingsActivity sets it.
	 */
	public Activity mSettingsActivity;
	/**
	 * Content URI picked for import; it is set in onActivityResult before importRunnable is
	 * posted, and importRunnable reads from it.
	 */
	public Uri importUri;
	/**
	 * Created in onCreate. It is shown when an import starts and cancelled by importRunnable when
	 * the import ends or the file is rejected.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Created in onCreate, so it posts to the looper of the thread that ran onCreate;
	 * importRunnable runs through it.
	 */
	public Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// AppPreferences is initialized first because the click handlers and onStart read and
		// write through it.
		AppPreferences.init(getActivity());
		addPreferencesFromResource(R.xml.preferences);

		handler = new Handler();
		progressDialog = new ProgressDialog(getActivity(), R.style.CustomDialog);

		// When the user presses "Import Stations" open the file manager app for importing stations.
		Preference importPreference = getPreferenceScreen().findPreference("favorites_import_stations");
		importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent();
				// Any MIME type is accepted here; the content is checked later, when
				// importRunnable rejects a file whose first line has no M3U, PLS or XML header.
				intent.setType("*/*"); // file type
				intent.setAction(Intent.ACTION_GET_CONTENT);

				Intent importStationsIntent = Intent.createChooser(intent, getString(R.string.titel_import_station_list));
				// 654 is the import request code that onActivityResult matches.
				startActivityForResult(importStationsIntent, 654);

				return true;
			}
		});

		// When the user presses "Export Stations" open the file manager app for exporting stations.
		Preference exportPreference = getPreferenceScreen().findPreference("favorites_export_stations");
		exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// ACTION_CREATE_DOCUMENT needs API 19; older devices only get a toast and no
				// export.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					Intent stationSaveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					stationSaveIntent.addCategory(Intent.CATEGORY_OPENABLE);
					stationSaveIntent.setType("*/*");
					stationSaveIntent.putExtra(Intent.EXTRA_TITLE, "Radionator_Favoriten.m3u");
					// 987 is the export request code that onActivityResult matches; the suggested
					// name uses the .m3u extension of the format written there.
					startActivityForResult(stationSaveIntent, 987);
				}
				else
					Toast.makeText(getActivity(), R.string.ToastMessageNotSupported, Toast.LENGTH_LONG).show();
				return true;
			}
		});

		// When the users presses "Delete all favorites" show a confirmation dialog
		// and delete all favorites after the user has confirmed it.
		exportPreference = getPreferenceScreen().findPreference("favorites_clear_all");
		exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				new AlertDialog.Builder(getActivity())
						.setMessage("Sollen wirklich alle Favoriten gelöscht werden?")
						.setPositiveButton("Ja", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// De-select all favorite stations
								if (MainActivity.appContext != null && MainActivity.stationViewModel != null)
								{
									StationsViewModel stationsViewModel = MainActivity.stationViewModel;
									StationRepository repository = stationsViewModel.stationSet.getValue();
									Station currentStation = stationsViewModel.currentStation.getValue();
									ArrayList<Station> favorites = repository.favorites;
									// Only the favorite flag of each station changes, not the list
									// being iterated. Each station is saved right away so the
									// cleared flag persists.
									for (int i = 0; i < favorites.size(); i++)
									{
										Station currentFavorite = favorites.get(i);
										currentFavorite.setFavorite(false);
										AppPreferences.saveStation(currentFavorite);
										// If the current station is this favorite (compared by
										// resolved stream URL, which follows the stream quality
										// preference), it is set again as current so the view
										// model holds the updated, non-favorite object.
										if (currentStation != null && currentStation.getStreamUrl(stationsViewModel.context).equals(currentFavorite.getStreamUrl(stationsViewModel.context)))
											stationsViewModel.setCurrentStation(currentFavorite);
									}

									// Notify list adapters for favorites tab and all stations tab that data has changed
									stationsViewModel.refreshFilteredStations();
								}

								Toast.makeText(getActivity(), "Favoriten wurden gelöscht.", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
						}).setNegativeButton("Nein", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
				return true;
			}
		});

		// When the users presses "Sort favorites alphabetically" sort favorite list alphabetically.
		exportPreference = getPreferenceScreen().findPreference("favorites_sort_alphabetically");
		exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				if (MainActivity.appContext != null && MainActivity.stationViewModel != null)
				{
					StationsViewModel stationsViewModel = MainActivity.stationViewModel;
					StationRepository repository = stationsViewModel.stationSet.getValue();
					ArrayList<Station> favorites = repository.favorites;
					// The repository's favorites list is sorted in place, then positions are
					// numbered from 1. For example, favorites sorted as A, B, C get sortPosition
					// 1, 2 and 3, and each station is saved with its new position.
					Collections.sort(favorites, new StationNameComparator());

					// Change position of the favorites according to the new order by name.
					for (int i = 0; i < favorites.size(); i++)
					{
						Station currentFavorite = favorites.get(i);
						currentFavorite.sortPosition = i + 1;
						AppPreferences.saveStation(currentFavorite);
					}

					// Notify list adapters for favorites tab and all stations tab that data has changed
					stationsViewModel.refreshFilteredStations();
				}

				Toast.makeText(getActivity(), "Favoriten wurden alphabetisch sortiert.", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The preference is looked up by its XML key and may be missing from the loaded screen,
		// hence the null check.
		AdBlockSelectionPreferences adBlockSelectionPreference = (AdBlockSelectionPreferences) findPreference("ADBLOCKER_XML_KEY");
		if (adBlockSelectionPreference != null)
		{
			// The stored selection is a fixed German option value. The switch maps it to a
			// localized summary text, and any other stored value is shown as it is.
			String adBlockSelection = AppPreferences.getString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender");
			switch (adBlockSelection)
			{
				case "Ersetzen mit MP3": adBlockSelection = getString(R.string.adblocker_summary_replace_with_mp3);
					break;
				case "Nicht ersetzen": adBlockSelection = getString(R.string.adblocker_summary_do_not_replace);
					break;
				case "Ersetzen mit Rauschen": adBlockSelection = getString(R.string.adblocker_summary_replace_with_noise);
					break;
				case "Ersetzen mit Radiosender": adBlockSelection = getString(R.string.adblocker_summary_replace_with_favorite);
					break;
			}
			// For the MP3 option, the file name is appended only if a name is stored and storage
			// read permission is still granted. Otherwise the option falls back to replacing with
			// a station, and that fallback is written both to preferences and to the preference
			// widget.
			if (adBlockSelection.equals(getString(R.string.adblocker_summary_replace_with_mp3)))
			{
				String mp3FileName = AppPreferences.getString("PREF_KEY_ADBLOCKER_MP3_FILENAME", "");
				if (!mp3FileName.isEmpty())
				{
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{
						adBlockSelection += " " + mp3FileName;
						adBlockSelectionPreference.setSelectedOption("Ersetzen mit MP3");
					}
					else // MP3 file exists but app does no longer have permission to read files from SD card
					{
						adBlockSelection = getString(R.string.adblocker_summary_replace_with_favorite);
						AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender");
						adBlockSelectionPreference.setSelectedOption("Ersetzen mit Radiosender");
					}
				}
				else // No MP3 file was selected
				{
					adBlockSelection = getString(R.string.adblocker_summary_replace_with_favorite);
					AppPreferences.setString("PREF_KEY_ADBLOCKER_SELECTED_STRING", "Ersetzen mit Radiosender");
					adBlockSelectionPreference.setSelectedOption("Ersetzen mit Radiosender");
				}
			}
			else if (adBlockSelection.equals(getString(R.string.adblocker_summary_replace_with_favorite)))
			{
				// For the station option the summary names the chosen station; a built-in default
				// is used when none is stored.
				String selectedStation = AppPreferences.getString("PREF_KEY_ADBLOCKER_STATION_NAME", "Radio Swiss Pop");
				adBlockSelection += " " + selectedStation;
			}
			adBlockSelectionPreference.setSummary(adBlockSelection);
			// Passes mSettingsActivity on; it is null if SettingsActivity has not set it before
			// onStart.
			adBlockSelectionPreference.settingsActivity = mSettingsActivity;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String errorMessage;

		// A cancelled picker ends at one of these two checks, with only a log entry and no toast.
		if (data == null)
		{
			errorMessage = "Fehler: Favoriten import/export. Data == null.";
			EventLog.log(getActivity(), errorMessage);
			return;
		}

		if (resultCode != Activity.RESULT_OK)
		{
			errorMessage = "Fehler: Favoriten import/export. resultCode != RESULT_OK.";
			EventLog.log(getActivity(), errorMessage);
			return;
		}

		if (requestCode == 987)
		{
			Uri file = data.getData();
			// try-with-resources closes the output stream even when a write fails. An IOException
			// becomes a toast and a log entry.
			try (OutputStream stream = getActivity().getContentResolver().openOutputStream(file))
			{
				StringBuilder sb = new StringBuilder();
				// The output is extended M3U: a #EXTM3U header, then for each favorite an #EXTINF
				// line, the stream URL, optional tag lines and a blank line. The tag prefixes,
				// each followed by a space, are the ones importStations recognizes.
				sb.append("#EXTM3U\n");
				stream.write(sb.toString().getBytes());

				// Favorites come from the StationRepository singleton, in the list's current
				// order.
				ArrayList<Station> favoriteStations = StationRepository.getInstance(getActivity()).favorites;
				for (int i = 0; i < favoriteStations.size(); i++)
				{
					Station currentStation = favoriteStations.get(i);
					sb = new StringBuilder();
					sb.append("#EXTINF:-1," + currentStation.name + "\n");
					stream.write(sb.toString().getBytes());

					sb = new StringBuilder();
					// getStreamUrl follows the stream quality preference. With a low-quality
					// stream present and setting 2, the low-quality URL is the one exported.
					sb.append(currentStation.getStreamUrl(mSettingsActivity) + "\n");
					stream.write(sb.toString().getBytes());

					// Logo and country code are written only for custom stations. A logo is
					// written only if it starts with http, matching the import pattern that
					// expects http after the tag.
					if (currentStation.custom)
					{
						String logoUrl = currentStation.logoUrl;
						if (logoUrl != null && logoUrl.startsWith("http"))
						{
							sb = new StringBuilder();
							sb.append("#EXTIMG: " + logoUrl + "\n");
							stream.write(sb.toString().getBytes());
						}

						String countryCode = currentStation.getCountryCode();
						if (countryCode != null)
						{
							sb = new StringBuilder();
							sb.append("#EXTCOUNTRYCODE: " + countryCode + "\n");
							stream.write(sb.toString().getBytes());
						}
					}

					// The nickname is written for every station, so a known station can get its
					// nickname back on import.
					String nickname = currentStation.nickname;
					if (nickname != null && !nickname.isEmpty())
					{
						sb = new StringBuilder();
						sb.append("#EXTNICKNAME: " + currentStation.nickname + "\n");
						stream.write(sb.toString().getBytes());
					}

					stream.write("\n".getBytes()); // Blank line between station entries (as a convention)
				}

				stream.flush();
			} catch (IOException e)
			{
				errorMessage = "Fehler beim Favoriten-Export: " + e.getMessage();
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				EventLog.log(getActivity(), errorMessage);
			}
		}
		else if (requestCode == 654)
		{
			importUri = data.getData();

			// Show progress window while stations are being imported.
			progressDialog.setMessage(getString(R.string.ProgressTextWhileImportStations));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			handler.postDelayed(importRunnable, 50);
		}
	}

	// Imports the stations from the selected station list file.
	public Runnable importRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the first line as the header. A missing line, or one without #EXTM3U,
			// [playlist] or <?xml, is rejected with a dialog. Otherwise the reader, already past
			// the header, goes to importStations together with the header text.
			Context context = getActivity();

			BufferedReader reader;
			ContentResolver resolver = getActivity().getContentResolver();
			if (resolver != null)
			{
				// The input stream is closed once importStations returns. An IOException is only
				// logged, and the dialog is still cancelled afterwards.
				try (InputStream stream = resolver.openInputStream(importUri))
				{
					reader = new BufferedReader(new InputStreamReader(stream));
					String line = readStationLine(reader);
					if (line == null || (!line.contains("#EXTM3U") && !line.contains("[playlist]") && !line.contains("<?xml"))) // check for valid m3u, pls or xspf playlist
					{
						EventLog.log(context, "Datei ist keine gültige Senderliste");
						RadioDialogs.showInfoDialog(getActivity(), getActivity().getString(R.string.string_error),"Datei ist keine gültige Senderliste");
						progressDialog.cancel();
						return;
					}
					importStations(FavoritesSettingsFragment.this, reader, line);
				}
				catch (IOException e)
				{
					EventLog.log(context, "Exception = " + e.toString());
				}
				progressDialog.cancel();
			}
		}
	};

	/**
	 * Runs in two phases. First it parses every entry into a list of new Station objects, counting
	 * entries in entryCount; then it validates each one and stores it as a favorite. The reader
	 * must sit just after the header line, and header decides the format for every line. A header
	 * with none of the three markers stops parsing at once.
	 */
	public static void importStations(FavoritesSettingsFragment settingsFragment, BufferedReader reader, String header)
	{
		int importedCount = 0;
		// Set after an M3U entry whose tag scan ended on a line in hand; it keeps the loop bottom
		// from reading past that line, so the next iteration parses it.
		boolean replaceStation = false;
		String station_name = null, station_url = null;
		Station station;
		int entryCount = 0;
		ArrayList<Station> stations = new ArrayList<>();
		String nickname = null;
		String logoUrl = null;
		String countryCode = null;

		// The file format is determined by the first line of the file.
		String line = settingsFragment.readStationLine(reader);
		while (line != null)
		{
			// Standard M3U format
			if (header.contains("#EXTM3U"))
			{
				// Tag values are reset for each outer line, so tags only attach to the station
				// whose URL they follow.
				nickname = null;
				logoUrl = null;
				countryCode = null;
				if (line.contains("#EXTINF"))
				{
					// The lazy .*? stops at the first comma after #EXTINF. For example,
					// "#EXTINF:-1,Radio, One" gives "Radio, One", so a comma inside the name stays
					// in the name.
					Pattern p = Pattern.compile(".*#EXTINF.*?,(.*)");
					Matcher m = p.matcher(line);

					if (m.matches())
					{
						station_name = m.group(1).trim();
						while (true)
						{
							// Lines between #EXTINF and the URL are skipped; only a line starting
							// with http is taken as the URL. If the file ends first, the entry is
							// dropped.
							line = settingsFragment.readStationLine(reader);
							if (line == null)
								break;
							else if (line.startsWith("http")) // Station URL found. Add new station now.
							{
								station_url = line.trim();
								entryCount++;

								// Now check if also meta data is in the next lines.
								line = settingsFragment.readStationLine(reader);
								boolean skipLineReadOnce = false;
								// Reads tag lines after the URL until end of file or a line that
								// is none of the three tags; that line stays in line for the outer
								// loop. A repeated tag overwrites the earlier value.
								while (line != null && !skipLineReadOnce)
								{
									// Extended M3U format
									if (line.startsWith("#EXTIMG: ")) // Extended information for station logo
									{
										p = Pattern.compile("#EXTIMG: (http.*)");
										m = p.matcher(line);

										if (m.matches())
											logoUrl = m.group(1).trim();
									}
									else if (line.startsWith("#EXTNICKNAME: ")) // Extended information for station nick name
									{
										p = Pattern.compile("#EXTNICKNAME: (.*)");
										m = p.matcher(line);

										if (m.matches())
											nickname = m.group(1).trim();
									}
									else if (line.startsWith("#EXTCOUNTRYCODE: ")) // Extended information for country code
									{
										p = Pattern.compile("#EXTCOUNTRYCODE: (.*)");
										m = p.matcher(line);

										if (m.matches())
											countryCode = m.group(1).trim();
									}
									else
									{
										// If there is no extended information the current line has to be added as the next station.
										skipLineReadOnce = true;
									}
									if (!skipLineReadOnce) // export writes up to three tag lines
										line = settingsFragment.readStationLine(reader);
								}

								// Every parsed entry is created as a favorite. setLogo ignores
								// null, and setCountryCode drops values that are not two
								// characters long.
								station = new Station(station_name, station_url, true);
								if (logoUrl != null)
									station.setLogo(logoUrl);
								if (nickname != null)
									station.nickname = nickname;
								if (countryCode != null)
									station.setCountryCode(countryCode);

								stations.add(station);
								replaceStation = true;

								if (line != null && !skipLineReadOnce) // If the line has already been read in order to check for extended information it must not be read again.
									line = settingsFragment.readStationLine(reader);
								break; // Station added. Jump out of endless while loop and search for next station.
							}
						}
					}
				}
			}
			else if (header.contains("[playlist]"))
			{
				// PLS file format
				if (line.contains("File"))
				{
					Pattern p = Pattern.compile("File.*=(.*)");
					Matcher m = p.matcher(line);

					if (m.matches())
					{
						station_url = m.group(1).trim();

						// Scans forward to the next Title line. A File entry is added only if a
						// Title line follows it, and that Title line closes the entry.
						while (true)
						{
							line = settingsFragment.readStationLine(reader);
							if (line == null)
								break;
							else
							{
								p = Pattern.compile("Title.*=(.*)");
								m = p.matcher(line);
								if (m.matches())
								{
									station_name = m.group(1).trim();
									break;
								}
							}
						}
						if (line != null)
						{
							entryCount++;
							// PLS and XSPF entries get no logo, nickname or country code.
							station = new Station(station_name, station_url, true);
							stations.add(station);
						}
					}
				}
			}
			else if (header.contains("<?xml"))
			{
				// XSPF file format
				if (line.contains("<title>"))
				{
					// Title and location must be on separate lines with the title first; the
					// location is searched only on the lines after the title line.
					Pattern p = Pattern.compile(".*<title>(.*)</title>.*");
					Matcher m = p.matcher(line);

					if (m.matches())
					{
						station_name = m.group(1).trim();

						while (true)
						{
							line = settingsFragment.readStationLine(reader);
							if (line == null)
								break;
							else
							{
								p = Pattern.compile(".*<location>(.*)</location>.*");
								m = p.matcher(line);
								if (m.matches())
								{
									station_url = m.group(1).trim();
									break;
								}
							}
						}
						if (line != null)
						{
							entryCount++;
							station = new Station(station_name, station_url, true);
							stations.add(station);
						}
					}
				}
			}
			else
				break;

			// Reads the next line unless an M3U entry left an unprocessed line in hand. PLS and
			// XSPF entries end on their Title or location line, and this read moves past it.
			if (line != null && !replaceStation)
				line = settingsFragment.readStationLine(reader);

			replaceStation = false;
		}

		// Now all stations from the list file have been read. Start importing the stations.
		StationRepository repository = StationRepository.getInstance(settingsFragment.getActivity());
		for (int i = 0; i < stations.size(); i++)
		{
			Station importedStation = stations.get(i);
			Context repositoryContext = repository.context;
			// Each parsed station is checked with RadioDialogs.getStationInputError. A station
			// with an error is logged and skipped, and it does not count toward importedCount.
			String error = RadioDialogs.getStationInputError(repositoryContext, importedStation.name, importedStation.getStreamUrl(repositoryContext));
			if (error != null)
			{
				EventLog.log(repository.context, "Imported station with name " + importedStation.name + " was not imported because of this error: " + error);
			}
			else
			{
				// An already known station only becomes a favorite, an unknown station is added as a custom station.
				Station existingStation = repository.findStation(importedStation.name);
				if (existingStation != null)
				{
					// An existing favorite keeps its position and is not saved in this branch.
					// Only its in-memory nickname is replaced, and it becomes null when the file
					// has none.
					if (!existingStation.favorite)
					{
						existingStation.setFavorite(true);
						existingStation.nickname = importedStation.nickname;
						// Positions continue after the existing favorites. With 5 favorites and
						// that size unchanged, the first accepted import gets 6 and the next gets
						// 7. importedCount also counts stations that were already favorites.
						existingStation.sortPosition = repository.favorites.size() + importedCount + 1;
						AppPreferences.saveStation(existingStation);
					}
					else
						existingStation.nickname = importedStation.nickname;
				}
				else
				{
					// Unknown stations are stored as custom favorites, which makes the export
					// write their logo and country code.
					importedStation.setFavorite(true);
					importedStation.custom = true;
					importedStation.sortPosition = repository.favorites.size() + importedCount + 1;
					AppPreferences.saveStation(importedStation);
				}
				importedCount++;
			}
		}
		// The repository is reloaded once, after every station has been saved.
		repository.reload();

		// entryCount counts parsed entries and importedCount those that passed validation; if
		// importedCount differs from the parsed list size, the could-not-be-added text is
		// appended. Example: 4 entries with 1 invalid gives "3 von 4" followed by that text.
		String message = importedCount + " von " + entryCount + " Sendern wurden aus der Senderliste als Favorit hinzugefügt. ";
		EventLog.log(settingsFragment.getActivity(), message);
		if (importedCount != stations.size())
			message += settingsFragment.getString(R.string.ToastMessageStationCouldNotBeAdded);
		RadioDialogs.showInfoDialog(settingsFragment.getActivity(), "Fertig", message);
	}

	/**
	 * Returns the next line, or null at end of input. An IOException is logged and also yields
	 * null, so callers treat a read error as end of file.
	 */
	public final String readStationLine(BufferedReader reader)
	{
		String line = null;
		try
		{
			line = reader.readLine();
		} catch (IOException e)
		{
			EventLog.log(getActivity(), "Exception = " + e.toString());
		}
		return line;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home (up) button starts MainActivity; other items get the default handling.
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent upIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(upIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
