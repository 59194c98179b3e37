/*
 * Static helpers for a radio player. They show message dialogs and a form for editing a stored
 * station, turn raw stream metadata into a displayable song title, and check Wi‑Fi, power-save
 * mode and the Wi‑Fi-only preference. The longest path is extractTitle. It rejects status and
 * advert texts, strips noise, and asks parseStationTitle for a station-specific reordering, which
 * first tries a station's own titlePattern found by name through StationRepository. It then
 * normalises separators and keeps the result only if a delimiter remains. The edit dialog
 * validates with getStationInputError before writing through AppPreferences and the
 * StationsViewModel, and the class itself holds no state.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.av.android.radionator.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioDialogs {

    /**
     * Builds a plain message dialog with one OK button. A null title leaves the title unset. The
     * OK listener is empty because builder buttons dismiss the dialog on their own.
     */
    public static void showInfoDialog(final Context context, final String title, final String text) {
        final var builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });

        // show() can throw when the context can no longer host a window, for example an Activity
        // that is going away. The exception is swallowed, so the caller simply gets no dialog.
        try {
            builder.show();
        } catch (final Exception exception) {
        }
    }

    /**
     * Opens the station form prefilled from currentStation. Custom stations get a save button that
     * replaces the stored entry. Other stations get a details view with only a cancel button, so
     * nothing typed there is stored.
     */
    public static void showEditStationDialog(Activity activity, Station currentStation, StationsViewModel stationsViewModel) {
        // A finishing Activity can no longer show a dialog, so it is handled like missing
        // arguments: the call only logs and shows no UI.
        if (activity == null || activity.isFinishing() || currentStation == null || stationsViewModel == null) {
            EventLog.log(activity, "Fehler in showEditStationDialog()");
        } else {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            // The view is inflated with a null parent because the AlertDialog supplies its own
            // container once setView is called.
            final View root = layoutInflater.inflate(R.layout.add_station, null);
            if (root == null) {
                EventLog.log(activity, "Fehler in showEditStationDialog()");
            } else {
                final EditText nameInput = root.findViewById(R.id.etName);
                if (nameInput != null) {
                    nameInput.setText(currentStation.name);
                }
                final EditText urlInput = root.findViewById(R.id.etStreamUrl);
                if (urlInput != null) {
                    urlInput.setText(currentStation.streamUrl);
                }
                final EditText lqUrlInput = root.findViewById(R.id.etLqStreamUrl);
                if (lqUrlInput != null) {
                    lqUrlInput.setText(currentStation.lqStreamUrl);
                }

                final EditText logoInput = root.findViewById(R.id.etLogoUrl);
                // Without a logo URL the field keeps its layout default instead of being filled
                // with null or an empty string.
                if (logoInput != null && currentStation.logoUrl != null && !currentStation.logoUrl.isEmpty()) {
                    logoInput.setText(currentStation.logoUrl);
                }

                final EditText countryInput = root.findViewById(R.id.etCountryCode);
                if (countryInput != null) {
                    countryInput.setText(currentStation.getCountryCode());
                }

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // Non-custom stations get the details title and their logo row is hidden.
                int title = R.string.EditStationLabel;
                if (!currentStation.custom) {
                    View layoutLogoUrl = root.findViewById(R.id.layoutLogoUrl);
                    layoutLogoUrl.setVisibility(View.GONE);
                    title = R.string.StationDetails;
                }
                alertDialogBuilder.setTitle(activity.getString(title));
                alertDialogBuilder.setView(root);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setNegativeButton(activity.getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                // AlertDialog buttons close the dialog after the listener runs. On a validation
                // error the toast appears, but the form is already closed and the typed values are
                // gone.
                if (currentStation.custom) {
                    alertDialogBuilder.setPositiveButton(activity.getString(R.string.SAVE_BUTTON), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The fields are read inside the click handler, so the values the user
                            // typed are what get validated and stored, not the prefilled ones.
                            final String name = nameInput.getText().toString();
                            final String streamUrl = urlInput.getText().toString();
                            final String lqStreamUrl = lqUrlInput.getText().toString();
                            final String logoUrl = logoInput.getText().toString();
                            final String countryCode = countryInput.getText().toString();
                            // Only name and stream URL are validated. The low-quality URL, logo
                            // URL and country code are stored exactly as typed.
                            final String error = RadioDialogs.getStationInputError(activity, name, streamUrl);
                            if (error != null) {
                                EventLog.log(activity.getApplicationContext(), error);
                                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                            } else {
                                // Remove existing station
                                final String oldStationKey = currentStation.name;
                                // The entry is removed under its previous name before the new
                                // station is saved. This way a renamed station does not leave a
                                // second stored copy under the old key.
                                AppPreferences.stationEditor.remove(oldStationKey);
                                AppPreferences.stationEditor.apply();

                                // A fresh Station is built rather than changing currentStation.
                                // The custom flag and sortPosition are carried over so the edited
                                // station keeps its place in the list.
                                Station station = new Station(name, streamUrl, true);
                                station.custom = true;
                                station.sortPosition = currentStation.sortPosition;
                                station.setLogo(logoUrl);
                                station.setLqStreamUrl(lqStreamUrl);
                                station.setCountryCode(countryCode);
                                AppPreferences.saveStation(station);
                                stationsViewModel.refreshFilteredStations();
                                // Update current station if it was edited
                                Station curStation = stationsViewModel.currentStation.getValue();
                                // The current station is replaced only when its name equals the
                                // name it had before the edit. The comparison is by name, not by object.
                                if (curStation != null && curStation.name.equals(oldStationKey)) {
                                    stationsViewModel.setCurrentStation(station);
                                }
                            }
                        }
                    });
                }
                final AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        }
    }

    /**
     * Returns a localized message for the first problem found, or null when the input is
     * acceptable. Example: URL "stream.mp3" fails the "http" prefix test and returns the URL
     * message with ", Adresse = stream.mp3" appended. A URL beginning with "https" passes, because
     * only the first four characters are tested.
     */
    public static String getStationInputError(Context applicationContext, final String name, final String url) {
        if (name.isEmpty()) {
            return applicationContext.getString(R.string.ToastMessageStationNameEmpty);
        } else if (url.isEmpty() || url.equals("http://") || !url.startsWith("http")) {
            return applicationContext.getString(R.string.ToastMessageStreamUrlNotCorrect) + ", Adresse = " + url;
        }
        return null;
    }

    /**
     * Tries to reshape a raw title for one station and returns null when no rule matches. A null
     * result does not reject the title; the caller keeps its own text. The station argument is the
     * station name, matched by equality, prefix or substring depending on the branch.
     * currentStation may be null.
     */
    public static String parseStationTitle(String title, final String station, final Station currentStation) {
        // A station's own titlePattern takes priority over every name-based branch. It must match
        // the whole title; when it does not, the name-based rules below are still tried.
        if (currentStation != null && currentStation.titlePattern != null) {
            // The pattern is compiled on every call. An invalid titlePattern throws
            // PatternSyntaxException, which reaches the first catch in extractTitle and makes it
            // return the partly cleaned title.
            Matcher matcher = Pattern.compile(currentStation.titlePattern).matcher(title);
            if (matcher.matches()) {
                // titleSwapped decides the group order passed to joinGroups with " - " as
                // separator: group 1 then group 2 normally, group 2 then group 1 when swapped.
                if (!currentStation.titleSwapped) {
                    return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
                } else {
                    return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
                }
            }
        }
        // The branches below form one else-if chain on the station name, so at most one of them
        // runs. A branch whose patterns fail goes to the final return null, not on to later
        // branches.
        if (station.startsWith("101.ru")) {
            // {t: "Artist - Song",image:...,status:"ok"} to "Artist - Song"
            String res = title;
            // Quotes, backslashes and slashes are removed before splitting on commas. Example:
            // {"t":"A - B","image":...} becomes {t:A - B,image:..., and the first field is {t:A -
            // B.
            res = res.replace("\"", "");
            res = res.replace("\\", "");
            res = res.replace("/", "");
            final String[] split = res.split(",");
            // A title without a comma cannot be this object form and is left unparsed.
            if (split.length > 1) {
                // {t: Artist - Song
                String tmp = split[0].replace("{t:", "");
                // Group 1 is greedy, so with several " - " the split falls at the last one: "A - B
                // - C" gives group 1 "A - B" and group 2 "C".
                var p = Pattern.compile("^(.+) - (.+)$");
                Matcher matcher = p.matcher(tmp);
                if (matcher.matches()) {
                    return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
                }
            }
        } else if (station.contains("ORF Radio") || station.contains("2ROCK") || station.equals("Radio 1") || station.startsWith("20 Minuten Radio")) {
            // Song - Artist
            String s2 = title;
            // Titles arrive song first, so group 2 is passed before group 1: "Tune - Band" is
            // handed over as Band, then Tune.
            var p = Pattern.compile("^(.+) - (.+)$");
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.equals("Radio Bielefeld") || station.equals("Radio Hagen") || station.equals("Radio Herne") || station.equals("Radio K.W.") || station.equals("Radio Lippe") || station.equals("Radio Gütersloh") || station.equals("Radio Herford") || station.equals("Radio Hochstift") || station.equals("Radio Vest") || station.equals("Radio WAF") || station.equals("Radio Westfalica")) {
            // Song|Artist
            String s2 = title;
            // Same swap as above, with a pipe and no spaces between the parts, e.g. "Tune|Band".
            var p = Pattern.compile("^(.+)\\|(.+)$");
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("WDR ")) {
            // Example: "Too Much Soul-Pop von One Republic" ==> "One Republic - Too Much Soul-Pop"
            final String s2 = title;
            // The "song von artist" form is tried first. Because group 1 is greedy, the split
            // falls at the last " von ".
            var p = Pattern.compile("^(.+) von (.+)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
            // WDR 5
            final String s3 = title;
            // Reached only when the " von " form failed. A " mit " title keeps its order, group 1
            // then group 2.
            var p2 = Pattern.compile("^(.+) mit (.+)$");
            final Matcher matcher2 = p2.matcher(s3);
            if (matcher2.matches()) {
                return RegexGroupJoiner.joinGroups(matcher2, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.startsWith("Radio 32")) {
            // Lied du weißt schon..., Interpret - Radio 32 Azubi

            final String s2 = title;

            // Rebuilds surname-first credits with a second artist. Example: "Smith,Ann & Bob -
            // Tune" gives groups "Smith", "Ann", "Bob", "Tune" and is rebuilt as "Ann Smith & Bob
            // - Tune". The greedy first group splits at the last comma.
            var p1 = Pattern.compile("^(.+),(.+) & (.+) - (.+)$");

            final Matcher matcher1 = p1.matcher(s2);
            if (matcher1.matches()) {
                title = new StringBuilder()
                        .append(matcher1.group(2))
                        .append(" ")
                        .append(matcher1.group(1))
                        .append(" & ")
                        .append(matcher1.group(3))
                        .append(" - ")
                        .append(matcher1.group(4))
                        .toString();
                return title;
            }
            String s2b = title;
            // Fallback without a second artist: "Smith,Ann - Tune" becomes "Ann Smith - Tune". It
            // runs after the ampersand form; otherwise "Ann & Bob" would land whole in group 2.
            Pattern p1b = Pattern.compile("^(.+),(.+) - (.+)$");
            Matcher matcher1b = p1b.matcher(s2b);
            if (matcher1b.matches()) {
                title = new StringBuilder()
                        .append(matcher1b.group(2))
                        .append(" ")
                        .append(matcher1b.group(1))
                        .append(" - ")
                        .append(matcher1b.group(3))
                        .toString();
                return title;
            }
        } else if (station.equals("SR 3") || station.equals("MDR Sachsen-Anhalt")) {
            {
                // ^(.+), (.+) - (.+)$
                final String s2b = title;
                // Same surname-first rebuild, but the comma must be followed by a space. Example:
                // "Doe, Jane - Tune" becomes "Jane Doe - Tune".
                var p1d = Pattern.compile("^(.+), (.+) - (.+)$");
                final Matcher matcher1d = p1d.matcher(s2b);
                if (matcher1d.matches()) {
                    title = new StringBuilder()
                            .append(matcher1d.group(2))
                            .append(" ")
                            .append(matcher1d.group(1))
                            .append(" - ")
                            .append(matcher1d.group(3))
                            .toString();
                    return title;
                }
            }
            {
                // SR 3, Booley mit Spielraum
                final String s4 = title;
                // The leading and trailing .* let a quoted "surname, first name" credit followed
                // by a quoted show title sit anywhere in the text. Example: ... "Doe, Jane" mit
                // "Show" ... becomes "Jane Doe - Show".
                var p3 = Pattern.compile(".*(Sie h\u00f6ren|Ihr h\u00f6rt) \"(.+), (.+)\" mit \"(.+)\".*");
                final Matcher matcher3 = p3.matcher(s4);
                if (matcher3.matches()) {
                    title = new StringBuilder()
                            .append(matcher3.group(3))
                            .append(" ")
                            .append(matcher3.group(2))
                            .append(" - ")
                            .append(matcher3.group(4))
                            .toString();
                    return title;
                }
            }
        } else if (station.equals("Hitradio SKW") || station.equals("Radio Ennepe Ruhr") || station.equals("Radio Essen") || station.equals("Radio Emscher Lippe")) {
            // Song|Artist
            String s2 = title;

            {
                // Pipe-separated, song-first titles for this group of stations; group 2 is passed
                // first, as in the other pipe branch.
                var p = Pattern.compile("^(.+)\\|(.+)$");
                Matcher matcher = p.matcher(s2);
                if (matcher.matches()) {
                    return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
                }
            }
        } else if (station.equals("Antenne M\u00fcnster - 80er")) {
            // Kajagoogoo - Too Shy|Bang Bang - My Baby Shot Me Down
            String s2 = title;
            // The pipe splits the title into two parts, passed as group 1 then group 2. Group 1 is
            // greedy, so a title with two pipes splits at the last one.
            var p = Pattern.compile("^(.+)\\|(.+)$");
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.equals("Oldenburg Eins")) {
            // Jetzt läuft: Bosson - One | Danach läuft: Deichkind - Arbeit nervt
            String s2 = title;
            // "l.+uft" accepts any characters between l and uft, so the umlaut matches however it
            // is encoded. ":*" allows the colon to be missing or repeated. Example: "Jetzt läuft:
            // A - B | Danach läuft: C - D" passes A and B; the part after the pipe is ignored.
            var p = Pattern.compile("^Jetzt l.+uft:* (.+) - (.+) \\| Danach l.+uft:* (.+) - (.+)$");
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("ORF FM4")) {
            // Super Sonic - People Talk - FM4 ...
            String s2 = title;
            // A trailing segment that starts with the fixed station tag after a second " - " is
            // dropped. Only the first two parts are passed.
            var p = Pattern.compile("^(.+) - (.+) - FM4.+$");
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("FFH iTunes Top 40")) {
            String s2 = title;
            // Everything up to a colon plus optional whitespace is skipped as a label. The rest is
            // split at the last " - ".
            String regEx1 = "^.+:\\s*(.+) - (.+)$";
            var p = Pattern.compile(regEx1);
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("Die neue welle")) {
            {
                String s2 = title;
                // Three formats are tried in order, and the first match wins. This one needs both
                // parts to be at least three characters of uppercase letters, digits, spaces or
                // apostrophes. The final .* allows trailing text that is not in that set.
                String rexExp = "^([A-Z0-9\\s']{3,}) - ([A-Z0-9\\s']{3,}).*$";
                // Examples: "ROYAL BLOOD - LIMBO 7" "KAISER CHIEFS - EVERY DAY I LOVE YOU 7"
                var p = Pattern.compile(rexExp);
                Matcher matcher = p.matcher(s2);
                if (matcher.matches()) {
                    return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
                }
            }
            {
                String s2 = title;
                // Titles with at least five dash-separated segments take the third and fourth.
                // Example: "P - Q - A - B - X" passes A and B.
                String regEx1 = "^.+ - .+ - (.+) - (.+) - .*$";
                var p = Pattern.compile(regEx1);
                Matcher matcher = p.matcher(s2);
                if (matcher.matches()) {
                    return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
                }
            }
            {
                String s2 = title;
                // With four segments, the second and third are taken: "P - A - B - X" passes A and
                // B.
                String regEx1 = "^.+ - (.+) - (.+) - .*$";
                var p = Pattern.compile(regEx1);
                Matcher matcher = p.matcher(s2);
                if (matcher.matches()) {
                    return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
                }
            }
        } else if (station.contains("Eldoradio")) {
            String s2 = title;
            // Everything up to a closing square bracket and a space is a prefix that is skipped.
            String regEx1 = "^.+] (.+) - (.+)$";
            var p = Pattern.compile(regEx1);
            Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("DRadio Wissen")) {
            // ... - "Song" von Artist
            String s2 = title;
            // The quoted song and the artist after " von " are taken, and the leading segment
            // before " - " is dropped. The artist is passed first.
            var p = Pattern.compile("^.+ - \"(.+)\" von (.+)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("Radio Charivari M\u00fcnchen")) {
            // "Metallica - Devils Dance  NEU"
            String s2 = title;
            // The song must be followed by two whitespace characters and the NEU marker. The
            // marker and anything after it stay out of both groups.
            var p = Pattern.compile("^(.+) - (.+)\\s\\sNEU.*$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("Latehome Radio")) {
            String s2 = title;
            // Artist - Song - Source
            var p = Pattern.compile("^(.+) - (.+) - (.+)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 3);
            }
        } else if (station.contains("ERF Pop")) {
            String s2 = title;
            // Song -- Artist
            var p = Pattern.compile("^(.+) -- (.+)$");
            // Double-dash separator with the song first; group 2 is passed before group 1. Titles
            // with a single dash do not match.
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("Celtic Music Radio 95FM")) {
            String s2 = title;
            // Song by Artist
            var p = Pattern.compile("^(.+) by (.+)$");
            // The "song by artist" form is split at the last " by ", because group 1 is greedy.
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("IrishRadio.org")) {
            // -The Rose Of Tralee - by Michael Crawford
            String s2 = title;
            // Song-first form with a single dash. The greedy group 1 keeps any leading dash and
            // splits at the last " - ".
            var p = Pattern.compile("^(.+) - (.+)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("Tanz-Radio Hamburg")) {
            String s2 = title;
            // Artist - Album - Song
            var p = Pattern.compile("^(.+) - (.+) - (.+)$");
            // The middle segment is dropped and groups 1 and 3 are passed. "Band - Record - Tune"
            // passes Band and Tune. With four segments, group 1 absorbs the first two.
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 3);
            }
        } else if (station.contains("Open FM")) {
            String s2 = title;
            // Artist - Song w Show
            var p = Pattern.compile("^(.+) - (.+) w (.+)$");
            // Cuts a trailing part introduced by " w ". Group 2 is greedy, so the cut is at the
            // last such occurrence.
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.contains("MUSIC STAR Rolling Stones")) {
            // Britney Spears~Oops I Did It Again~49152
            String s2 = title;
            // The lazy groups stop at the first two tildes, and everything after the second one is
            // dropped. Example: "Band~Tune~123" passes Band and Tune.
            var p = Pattern.compile("^(.+?)~(.+?)~.+$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        } else if (station.startsWith("Deutschlandfunk")) {
            // Cecilia, Jovanotti
            String s2 = title;
            // The lazy first group splits at the first ", ", and the order is swapped: "Tune,
            // Band" is passed as Band, then Tune.
            var p = Pattern.compile("^(.+?), (.+?)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 2, new StringBuilder(), " - ", 1);
            }
        } else if (station.contains("Absolut Radio")) {
            // Jamie Jones - Computa (Live FabricInLondon 5Apr08)
            // Absolut Radio | Dance, House, Electro
            // Advertisement | CD Universe
            String s2 = title;
            // Returns the text before " | " and the fixed station label directly, without
            // joinGroups. Other title shapes from this station stay unparsed.
            var p = Pattern.compile("(.+) \\| Absolut Radio\\s*$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        } else if (station.contains("MusikWelle Allg\u00e4u")) {
            String s2 = title;
            // Song - Artist - Show
            if (s2.startsWith("MusikWelle")) {
                // Returning null here only means that no special format was applied. extractTitle
                // then goes on with the unparsed text.
                return null;
            }
            // Groups 1 and 2 are kept and the trailing segment is dropped. With extra dashes, the
            // greedy group 1 absorbs them.
            var p = Pattern.compile("^(.+) - (.+) - (.+)$");
            final Matcher matcher = p.matcher(s2);
            if (matcher.matches()) {
                return RegexGroupJoiner.joinGroups(matcher, 1, new StringBuilder(), " - ", 2);
            }
        }

        // Also reached when a branch's station name matched but none of its patterns did.
        return null;
    }

    // Return the station's title, or "null" if there is no title.
    public static String extractTitle(Context context, String title, String currentStationName) {
        // Cleanup runs in two guarded phases. The first rejects unwanted titles and strips noise.
        // The second rewrites known phrasings and checks for a delimiter. A null title fails at
        // trim, is caught by the first handler and comes back as null. Several station branches
        // return early and skip every later step.
        try {
            title = title.trim();
            if (title == null || currentStationName == null || title.isEmpty() || currentStationName.isEmpty()) {
                return null;
            }
            // isUnwantedTitle returns true for player status and error texts, so those are
            // never shown as a song.
            if (isUnwantedTitle(context, title)) {
                return null;
            }
            // Whole titles are rejected when one of these words appears anywhere, mostly compared
            // in lower case. A song name that happens to contain one of them is rejected too.
            if (title.contains("Werbung") || title.toLowerCase().contains(" uhr") ||
                    title.toLowerCase().contains("podcast") || title.toLowerCase().contains("download") ||
                    title.toLowerCase().contains("livestream") || title.toLowerCase().contains("werbung") ||
                    title.toLowerCase().contains("advertisement") ||
                    title.toLowerCase().contains("nachrichten") || title.toLowerCase().contains("wetter") ||
                    title.toLowerCase().contains("verkehr") || title.toLowerCase().contains("hitradio") ||
                    title.toLowerCase().contains("facebook") || title.toLowerCase().contains("commercial break") ||
                    title.toLowerCase().contains("unknown - unknown") || title.toLowerCase().contains("targetspot")) {
                return null;
            }
            // "A - B" is exactly five characters long and is dropped.
            if (title.length() <= 5) {
                return null;
            }
            if (title.startsWith("{\"status\":")) {
                return null;
            }
            // For these stations the title is dropped outright when it starts with the station's
            // own marker or contains its name or a colon.
            if (currentStationName.startsWith("Memoryradio") && title.startsWith("_")) {
                // "_8060_3278"
                return null;
            }
            if (currentStationName.startsWith("1LIVE") && title.contains("1LIVE")) {
                // 1LIVE - Die besten Hits                 1LIVE
                return null;
            }
            if (currentStationName.startsWith("WDR") && title.contains(":")) {
                // WDR 5 | Weltzeit - Deutschlandfunk | Tiere retten Bestien
                return null;
            }
            if (currentStationName.startsWith("RadioMonster.FM") && title.contains("RadioMonster.FM")) {
                // RadioMonster.FM LIVE
                return null;
            }
            // Remove anything within round or square brackets: (si), \(si\), (radio edit), (feat. XYZ)
            title = title.replaceAll("[(\\[][\\w \\d-,.\\u00c4\\u00e4\\u00d6\\u00f6\\u00dc\\u00fc\\u00df]+[)\\]]", "");
            // Bracket removal turns "Tune (radio edit) - Band" into "Tune  - Band". Trimming only
            // touches the ends; the double space inside is collapsed by the whitespace rule near
            // the end.
            title = title.trim();

            // Remove year in format '52
            title = title.replaceAll("'\\d+$", "");
            // The trailing apostrophe year turns "Band - Tune '85" into "Band - Tune ", and this
            // trim leaves "Band - Tune".
            title = title.trim();
            // Remove year in format 1999 at the end
            title = title.replaceAll("[\\d |:/-]{4}$", "");
            title = title.trim();
            // Remove featured artists
            title = title.replaceAll("[ \\W]+(ft|feat|FEAT|Feat|Ft|X|x|VS|vs)\\b[.\\w ]+", "");
            title = title.trim();

            // The station is looked up by name so its own titlePattern can be used.
            // parseStationTitle accepts a null station.
            Station currentStation = StationRepository.getInstance(context).findStation(currentStationName);
            // Song title specially formatted for this station?
            String newTitle = parseStationTitle(title, currentStationName, currentStation);
            if (newTitle != null) {
                title = newTitle;
            }
            // After station parsing, a trailing bracketed remainder that the earlier bracket rule
            // skipped is cut, e.g. "Band - Tune (Live!)" becomes "Band - Tune". The greedy .+
            // reaches from the first "(" of the match to the final ")".
            title = title.replaceAll("\\s*\\(.+\\)\\s*$", "");
            title = title.trim();
            title = title.replaceAll("\\s*\\[.+]\\s*$", "");
            title = title.trim();
            // Remove host names
            title = title.replaceAll("[ \\W]*[\\w\\-]{2,}\\.[\\w\\-]{2,}\\.[a-zA-Z]{2,}[ \\W]*", "");
            // Host names, e-mail addresses and words ending in the listed top-level domains are
            // removed together with the spaces and punctuation around them. That can include a
            // neighbouring " - ".
            title = title.trim();
            // Remove email addresses
            title = title.replaceAll("[ \\W]*[.\\w\\-]{2,}@[\\w\\-]{2,}\\.[\\w]{2,3}[ \\W]*", "");
            title = title.trim();
            // Remove www. web addresses
            title = title.replaceAll("[ \\W]*[\\w\\-]{2,}\\.(de|at|com|eu)[ \\W]*", "");
            title = title.trim();
            // Remove date, 2020-02-23, 23-02-2020, 23-02-20
            title = title.replaceAll("[\\d :/-]{10,}", "");
            title = title.trim();
            // Remove time, 12:34, 12:35:36, 00:45
            title = title.replaceAll("[\\d:]{1,2}\\s*:\\s*[\\d:]{1,2}", "");
            title = title.trim();

            // The station's own name is stripped in three casings. First a "| name" suffix is cut
            // together with everything after it, then the name wherever it appears along with the
            // punctuation around it. Pattern.quote keeps dots or plus signs in the name literal.
            // With station "Station Q", "Band - Tune | Station Q Live" becomes "Band - Tune".
            title = title.replaceAll("\\s*\\|\\s*" + Pattern.quote(currentStationName) + ".*$", "");
            title = title.replaceAll("\\s*\\|\\s*" + Pattern.quote(currentStationName.toLowerCase()) + ".*$", "");
            title = title.replaceAll("\\s*\\|\\s*" + Pattern.quote(currentStationName.toUpperCase()) + ".*$", "");
            title = title.replaceAll("[ \\W]*" + Pattern.quote(currentStationName) + "[ \\W]*", "");
            title = title.replaceAll("[ \\W]*" + Pattern.quote(currentStationName.toLowerCase()) + "[ \\W]*", "");
            title = title.replaceAll("[ \\W]*" + Pattern.quote(currentStationName.toUpperCase()) + "[ \\W]*", "");
            // These fixed phrases are removed for every station, whatever currentStationName is.
            title = title.replaceAll("[ \\W]*(Ostseewelle|Gleich kommt der n\u00e4chste Titel)[ \\W]*", "");
            title = title.replaceAll("KiRaKa - ", "");
            title = title.trim();

            if (currentStationName.startsWith("R.SH")) {
                title = title.replaceAll("Radio Schleswig-Holstein", "");
            }
            if (currentStationName.startsWith("80s Forever Radio")) {
                // -Xmas-  Christmas Day - Various Artist - Last Christmas
                title = title.replaceAll("-Xmas- {2}", "");
            }
            if (currentStationName.startsWith("Bliss Radio")) {
                // Aril Brikha - Mentec || BlissRADIO.org
                title = title.replaceAll(" \\|\\| BlissRADIO.org", "");
            }
            // This branch always returns, so its titles skip the rest of the cleanup, the rewrite
            // phase and the final delimiter check. They only get plus signs turned into spaces.
            if (currentStationName.startsWith("Radio 700")) {
                if (title.contains("RADIO 700") || title.contains("Radio 700")) {
                    // 96.8           RADIO 700
                    return null;
                }
                // Plus signs stand for spaces
                title = title.replaceAll("\\+", " ");
                return title;
            }
            if (currentStationName.startsWith("Energy")) {
                // A title starting with the station word is dropped. Otherwise a trailing " EAIR"
                // or " ESFF" tag and everything after it are cut.
                if (title.startsWith("Energy")) {
                    // e.g. "Energy Nuernberg                                      Energy-Watchdog                                   30.03.2020"
                    return null;
                }
                // "Schönen Gruß an die wackelnde Leuchte ignorieren : ) EAIR das war Ed Sheeran ESFF - "
                title = title.replaceAll("[ -]+(EAIR|ESFF).*$", "");
            }
            // Cena Lyrics live@Vanity Fair
            title = title.replaceAll("\\s*(live|LIVE)@.+$", "");
            // The "live@" or "LIVE@" suffix has been cut to the end of the text.
            title = title.trim();

            // ARTE Concert Lorenzo Ferrero Oratorio ++++Advertisement
            title = title.replaceAll("\\+\\+\\+[\\w ]+[\\W]+", "");
            title = title.trim();

            // Leading and trailing characters that are neither word characters nor double quotes
            // are stripped. Quotes are kept because several patterns in the rewrite phase look for
            // a quoted song. Example: "-- Band - Tune !!" becomes "Band - Tune".
            title = title.replaceAll("^[^\\w\\d\"]+", "");
            title = title.trim();

            title = title.replaceAll("[^\\w\\d\"]+$", "");
            title = title.trim();
            // The words and slogans below are removed for every station wherever they occur, with
            // no word-boundary check, along with the spaces and punctuation around them.
            title = title.replaceAll("[ \\W]*(ANTENNE BAYERN|Antenne Bayern|ANTENNE|Antenne)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(Wir lieben Bayern)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(Wir lieben die Hits)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(Nachrichten|Live-Berichte|Studio-Hotline|Sch\u00f6nes Wochenende|Matuschke|und DU mittendrinn|Hits|Wetter)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(Mehr Abwechslung erleben\\*\\*\\*|Der beste Musikmix aus 4 Jahrzehnten!|Der Beste Musikmix aus 4 Jahrzehnten mit der meisten Vielfalt)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(104.6 RTL|Berlins Hit-Radio|radioBERLIN 88,8|RADIO CHARIVARI 95.5|R.SH|auf Radio Berlin 88,8)[ \\W]*", "");
            // "[eldomat.net]    Advertise Advertisement 01"
            title = title.replaceAll("\\[eldomat.+]\\s*", "");
            // Runs of two or more dots are deleted outright, so "Band - Tune..." becomes "Band -
            // Tune".
            title = title.replaceAll("\\.\\.+", "");
            title = title.replaceAll("[ \\W]*(\\.\\.\\.)[ \\W]*", "");
            title = title.replaceAll("[ \\W]*(E-Mail|e-mail|\\d0er Hits|Der Sound der \\d0er|Wir sind Hamburg|Am Mikrofon|Moderation|Gleich geht's weiter)[ \\W]*", "");
            title = title.trim();
            // Only the first branch whose text the station name contains runs. Some branches
            // reject the title; others trim fixed prefixes and trailing punctuation.
            if (currentStationName.contains("Ober\u00f6sterreich")) {
                if (title.contains("O\u00d6")) {
                    return null;
                }
            } else if (currentStationName.contains("2ROCK")) {
                if (title.startsWith("PROMO") || title.startsWith("Targetspot")) {
                    return null;
                }
            } else if (currentStationName.contains("Seefunk")) {
                // RSF HELP
                if (title.startsWith("RSF")) {
                    return null;
                }
            } else if (currentStationName.contains("1Live")) {
                // "Jetzt los! - mit den besten Hits (1LIVE)"
                if (title.contains("1LIVE")) {
                    return null;
                }
            } else if (currentStationName.contains("Coolradio")) {
                // e.g. Coolradio : 1974 Rocky - Gonna Fly Now (Ballad Version)
                // ...LiB ...LANDS EaSY LiSTÊNiNG
                title = title.replaceAll("^[\\W]*", "");
                // Remove signs at the end of the title
                title = title.replaceAll("[\\W]*$", "");
                title = title.trim();
            } else if (currentStationName.contains("Gong 96.3")) {
                // Gong 96.3 - Xavier Naidoo - Runde Dinge
                title = title.replaceAll("^Gong 96.3 - \\w+ - ", "");
                // Remove signs at the end of the title
                title = title.replaceAll("[\\W]*$", "");
                title = title.trim();
            } else if (currentStationName.contains("Klassik Radio")) {
                title = title.replaceAll("Danke an unsere Werbepartner, die das private Programm von Klassik Radio erm\u00f6glichen\\. \\|", "");
                title = title.replaceAll("www\\.klassikradio\\.de", "");
                title = title.trim();
            } else if (currentStationName.contains("RBB Fritz")) {
                // ABBA - Knowing Me, Knowing You
                // Fritz - Und das hört man
                title = title.replaceAll("Fritz - Und das h\u00f6rt man", "");
                title = title.trim();
            } else if (currentStationName.contains("BR Puls")) {
                final String pattern = "[ \\W]*PULS[ \\W]*";
                title = title.replaceAll(pattern, "");
                title = title.trim();
            }
        } catch (final Exception exception) {
            // Logs the station and the title as it stands, then returns that state. The rewrite
            // phase and the delimiter check are skipped.
            EventLog.log(context, context.getString(R.string.error_internal_error_exception_on_extract_title) + " title = " + title + ", station = " + currentStationName);
            return title;
        }
        // Each pattern works on the output of the previous one, so a title can be rewritten more
        // than once.
        try {
            // Ihr hört: "mfsfos, Patti Smith 34311 M" mit "Rock & Roll Kids"
            Matcher matcher;
            // A quoted artist credit followed by " mit " and a quoted song, anywhere in the text,
            // becomes "credit - song". The next pattern covers the same phrase when the closing
            // quote is missing.
            matcher = Pattern.compile(".*(Sie h\u00f6ren|Ihr h\u00f6rt) \"(.+)\" mit \"(.+)\".*").matcher(title);
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(3))
                        .toString();
            }
            matcher = Pattern.compile(".*(Sie h\u00f6ren|Ihr h\u00f6rt) \"(.+)\" mit \"(.+)$").matcher(title);
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(3))
                        .toString();
            }

            // RTL Radio Deutschland  Der Münchner im Himmel NEU von XAVIER NAIDOO jetzt bei ...
            matcher = Pattern.compile("^(.+) von (.+) (jetzt bei|jetzt im).*$").matcher(title);
            // "song von artist jetzt bei ..." becomes "artist - song". Group 2 is greedy, so the
            // split falls at the last " jetzt bei" or " jetzt im".
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(1))
                        .toString();
            }
            // Give The Young Ones A Reason von John Taylor bei Radio RPR1.
            matcher = Pattern.compile("^(.+) von (.+) (bei|im).*$").matcher(title);
            // A looser form that accepts " bei" or " im" after the artist: "Tune von Band bei
            // Station." becomes "Band - Tune". The keyword only needs a space before it, so a
            // later word beginning with "im" also triggers the split.
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(1))
                        .toString();
            }
            // Jetzt läuft "I Saw Her Standing There" von Paul McCartney
            matcher = Pattern.compile("^Jetzt (l\u00e4uft|l\u00e4u) \"(.+)\" von (.+)$").matcher(title);
            // A quoted song after "Jetzt läuft" becomes "artist - song". The "läu" alternative
            // accepts the word when cut short.
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(3))
                        .append(" - ")
                        .append(matcher.group(2))
                        .toString();
            }

            // "\"Tune\" von Doe, Jane" becomes "Jane Doe - Tune". This runs before the plain
            // quoted form below, which would keep "Doe, Jane" as written.
            matcher = Pattern.compile("^\"(.+)\" von (.+), (.+)$").matcher(title);
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(3))
                        .append(" ")
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(1))
                        .toString();
            }

            // "Star Trek DS9 Credits" von Jerry Goldsmith
            matcher = Pattern.compile("^\"(.+)\" von (.+)$").matcher(title);
            // A quoted song followed by " von " and the artist becomes "artist - song".
            if (matcher.matches()) {
                title = new StringBuilder()
                        .append(matcher.group(2))
                        .append(" - ")
                        .append(matcher.group(1))
                        .toString();
            }

            // These three station branches return as soon as their pattern matches, skipping
            // separator normalisation and the delimiter check. When the pattern fails, processing
            // continues.
            if (currentStationName.contains("MDR Jump In The Mix")) {
                matcher = Pattern.compile("^(.+) von (.+)$").matcher(title);
                if (matcher.matches()) {
                    title = new StringBuilder()
                            .append(matcher.group(2))
                            .append(" - ")
                            .append(matcher.group(1))
                            .toString();
                    return title;
                }
            }
            // A title still holding two tildes is reordered: "Band~Tune~123" becomes "Tune -
            // Band".
            if (currentStationName.contains("MUSIC STAR Rolling Stones")) {
                matcher = Pattern.compile("^(.+)~(.+)~(.+)$").matcher(title);
                if (matcher.matches()) {
                    title = new StringBuilder()
                            .append(matcher.group(2))
                            .append(" - ")
                            .append(matcher.group(1))
                            .toString();
                    return title;
                }
            }
            // "Intro - \"Tune\" von Band" becomes "Band - Tune"; the leading segment is dropped.
            if (currentStationName.contains("Deutschlandfunk Nova")) {
                matcher = Pattern.compile("^(.+) - \"(.+)\" von (.+)$").matcher(title);
                if (matcher.matches()) {
                    title = new StringBuilder()
                            .append(matcher.group(3))
                            .append(" - ")
                            .append(matcher.group(2))
                            .toString();
                    return title;
                }
            }

            // Every "- " becomes " - ". This turns "Band- Tune" into "Band - Tune" and an existing
            // " - " into "  - "; the collapse of repeated spaces and tabs a few lines down
            // restores single spaces.
            title = title.replaceAll("- ", " - ");
            title = title.replaceAll(" \u02d7 ", " - ");
            title = title.replaceAll("'$", ""); // e.g. "Loredana Bertè feat. Mia Martini - Amor'" ==> "Loredana Bertè feat. Mia Martini - Amor"
            // Every ": " becomes a dash separator, so a "label: text" title gains a delimiter for
            // the final check.
            title = title.replaceAll(": ", " - "); // WDR 5
            title = title.replaceAll("\\| ", " - "); // Fritz - New Kids On The Block | Universal Music GmbH
            title = title.replaceAll("[ \\t]{2,}", " ");
            // e.g. "Tom C. 'N' Jerry"
            title = title.replaceAll("'N'", " N ");
            // An apostrophe-wrapped n between words is spaced out, e.g. "Rock'n'Roll" becomes
            // "Rock n Roll".
            title = title.replaceAll("'n'", " n ");
            title = title.trim();
            // Last checkpoint before the title must contain an artist / song delimiter
            // Example: "The XX Coexist", "-Xmas- Faith - Stop Driving - ONShow"
            if (!Pattern.matches(".+[-,_/].+", title)) {
                // Pattern.matches needs the whole title to hold a hyphen, comma, underscore or
                // slash with at least one character on each side. "Band - Tune" passes; "Band
                // Tune" returns null.
                return null;
            }
            return title;
        } catch (final Exception exception) {
            // Same handling as the first phase: log, then return the title as rewritten so far,
            // without the delimiter check.
            EventLog.log(context, context.getString(R.string.error_internal_error_exception_on_extract_title) + " title = " + title + ", station = " + currentStationName);
            return title;
        }
    }

    // Return the data of a certain theme attribute
    public static int resolveThemeAttribute(Context context, final int attributeResId) {
        // resolveAttribute with resolveRefs true follows references to the final value. If the
        // theme lacks the attribute, the TypedValue stays untouched and 0 is returned.
        final var typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeResId, typedValue, true);
        return typedValue.data;
    }

    /**
     * True only when the Wi-Fi-only preference is on and no Wi-Fi link is connected or connecting.
     * Both checks run on every call, so the Wi-Fi lookup may log even when the preference is off.
     */
    public static boolean isWifiRequiredButUnavailable(Context context) {
        boolean isWifiConnected = RadioDialogs.isWifiConnected(context);
        boolean preferenceWlanOnly = RadioDialogs.isWlanOnly();
        return preferenceWlanOnly && !isWifiConnected;
    }

    // Check for strings that we don't want to see in the "title" display
    public static boolean isUnwantedTitle(Context context, String title) {
        // Null counts as unwanted, so callers can pass a missing title without checking it first.
        if (title == null) {
            return true;
        }
        // The error prefixes are compared case-insensitively, the paused state and "Werbung" by
        // prefix, and every other player message only by exact equality with its localized string.
        return title.toLowerCase().startsWith("fehler: ")
                || title.toLowerCase().startsWith("error: ")
                || title.startsWith(context.getString(R.string.PlayerStatePaused))
                || title.equals(context.getString(R.string.PlayerFocusLoss))
                || title.equals(context.getString(R.string.PlayerMessageWaitForStation))
                || title.equals(context.getString(R.string.PlayerMessageWaitForData))
                || title.equals(context.getString(R.string.PlayerBecomingNoise))
                || title.equals(context.getString(R.string.PlayerMessageWaitForWifi))
                || title.equals(context.getString(R.string.PlayerMessageNoTitleInformation))
                || title.equals(context.getString(R.string.PlayerOnLoadError))
                || title.equals(context.getString(R.string.PlayerErrorAudioTimingError))
                || title.equals(context.getString(R.string.PlayerErrorGotNoFocus))
                || title.equals(context.getString(R.string.PlayerErrorMalformed))
                || title.equals(context.getString(R.string.PlayerErrorTimeout))
                || title.equals(context.getString(R.string.PlayerErrorStationDoesNotRespond))
                || title.equals(context.getString(R.string.PlayerErrorFormatNotSupported))
                || title.equals(context.getString(R.string.PlayerError404))
                || title.startsWith("Werbung");
    }

    // Power save mode is only available from Lollipop on
    public static boolean isPowerSaveMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        boolean result;
        // A missing ConnectivityManager or a missing Wi-Fi NetworkInfo is logged and reported as
        // not connected.
        final var connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            EventLog.log(context, "ConnectivityManager nicht verf\u00fcgbar");
            result = false;
        } else {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                EventLog.log(context, "NetworkInfo nicht verf\u00fcgbar");
                result = false;
            } else {
                // isConnectedOrConnecting also counts a Wi-Fi link that is still being set up.
                result = networkInfo.isConnectedOrConnecting();
            }
        }
        return result;
    }

    public static boolean isWlanOnly() {
        // An unset preference defaults to true, so Wi-Fi-only mode stays on until the user turns
        // it off.
        boolean preferenceWlanOnly = AppPreferences.getBoolean("WlanOnly", true);
        return preferenceWlanOnly;
    }

    /**
     * Any exception from startActivity, such as no app handling the Intent, is logged and shown as
     * a long toast with the given message instead of propagating.
     */
    public static void startActivitySafely(Intent intent, Context context, String errorMessage) {
        try {
            context.startActivity(intent);
        } catch (final Exception exception) {
            EventLog.log(context, errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
