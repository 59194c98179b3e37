/*
 * Holds one radio station's data and the rules for reading it. It has setters that reject null or
 * non-http values, a parser for tag=value=tag definition lines, and helpers that turn the
 * two-letter country code into a flag emoji, choose the stream URL by the quality preference and
 * show MusicOnly or NoAds tags. Both constructors start from resetDefaults, so a new station has
 * empty strings, sortPosition -1 and no logo before any setter runs. Display and URL choice read
 * AppPreferences at call time.
 */
package app.player;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.av.android.radionator.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Radio station object.
 */
public class Station
{
	public boolean favorite;
	/**
	 * -1 from resetDefaults. It becomes 1-based once favorites are sorted or imported.
	 */
	public int sortPosition;
	public String name;
	public String streamUrl;
	public String lqStreamUrl;
	/**
	 * Two upper-case letters when set through setCountryCode. getCountryCode checks the length
	 * again because the field is public.
	 */
	public String countryCode;
	public String genre;
	public String nickname;
	public String tags;
	public String titlePattern;
	public String logoUrl;
	public String adTriggerStrings;
	public boolean custom;
	public boolean titleSwapped;
	public boolean titleShowFormatted;
	/**
	 * Lower-cased comma-separated parts from parseStation, used by containsIgnoredWord; null when
	 * none are given.
	 */
	public String[] ignoreWords;

	public String logoStationName;

	public Station() { resetDefaults(); }

	public Station(String name, String streamUrl, boolean favorite)
	{
		resetDefaults();

		setName(name);
		setStreamUrl(streamUrl);
		setFavorite(favorite);
	}

	public void setCountryCode(String countryCode)
	{
		// Parameter must be a two-letter country code
		if (countryCode != null && countryCode.length() == 2)
			this.countryCode = countryCode.toUpperCase(Locale.ROOT);
	}

	/**
	 * Fields not set here (nickname, tags, countryCode, titlePattern, ignoreWords,
	 * logoStationName) keep their values, which are null on a new object.
	 */
	public final void resetDefaults()
	{
		this.name = "";
		this.genre = "";
		this.streamUrl = "";
		this.lqStreamUrl = "";
		this.logoUrl = null;
		this.favorite = false;
		this.custom = false;
		this.titleSwapped = false;
		this.titleShowFormatted = false;
		this.sortPosition = -1;
		this.adTriggerStrings = "";
	}

	public void setFavorite(boolean favorite)
	{
		if (favorite != this.favorite)
			this.favorite = favorite;
	}

	/**
	 * An invalid URL is ignored and the previous value stays, so a station built with a bad URL
	 * keeps the empty default.
	 */
	public void setStreamUrl(String url)
	{
		if (url != null && !url.isEmpty() && url.startsWith("http"))
			this.streamUrl = url;
	}

	public void setLogo(String logo)
	{
		if (logo == null)
			return;
		else
			logoUrl = logo;
	}

	public void setLqStreamUrl(String url)
	{
		if (url != null && !url.isEmpty() && url.startsWith("http"))
			this.lqStreamUrl = url;
	}

	public void setName(String name)
	{
		if (name == null)
			return;
		else
			this.name = name;
	}

	/**
	 * Parses a tag-based string for station values.
	 * Each value is written as tag=value=tag.
	 *
	 * @param line line with station values as String object
	 * @return Station object or null if the line contains no station
	 */
	public static Station parseStation(String line)
	{
		// Blank lines, lines starting with // and lines without http are not station lines. A line
		// without a name tag also yields null.
		if (line.isEmpty() || line.startsWith("//") || !line.contains("http"))
			return null;

		String name = parseTagValue(line, "name");
		if (name == null)
			return null;

		Station station = new Station();
		station.setName(name);
		station.setStreamUrl(parseTagValue(line, "hqstream"));
		station.setLqStreamUrl(parseTagValue(line, "lqstream"));
		station.setLogo(parseTagValue(line, "logo"));
		station.tags = parseTagValue(line, "tags");
		String titlePattern = parseTagValue(line, "titlePattern");
		if (titlePattern != null && titlePattern.length() > 0)
			station.titlePattern = titlePattern;
		station.setCountryCode(parseTagValue(line, "countryCode"));
		String titleSwapped = parseTagValue(line, "titleSwapped");
		// Any non-empty value turns these flags on, so titleSwapped=0=titleSwapped also gives
		// true.
		station.titleSwapped = titleSwapped != null && !titleSwapped.isEmpty();
		String titleShowFormatted = parseTagValue(line, "titleShowFormatted");
		station.titleShowFormatted = titleShowFormatted != null && !titleShowFormatted.isEmpty();
		String adTriggerStrings = parseTagValue(line, "adTriggerStrings");
		station.adTriggerStrings = adTriggerStrings != null && !adTriggerStrings.isEmpty() ? adTriggerStrings : "";
		String ignoreWordsStr = parseTagValue(line, "ignoreWords");
		// Example: ignoreWords=Live,News=ignoreWords gives ["live", "news"]; the parts are not
		// trimmed.
		station.ignoreWords = ignoreWordsStr != null && !ignoreWordsStr.isEmpty() ? ignoreWordsStr.toLowerCase().split(",") : null;
		String logoStationName = parseTagValue(line, "logoStationName");
		station.logoStationName = logoStationName != null && !logoStationName.isEmpty() ? logoStationName : null;

		return station;
	}

	public static String parseTagValue(String line, String tagName)
	{
		// The contains check returns null before the regex runs when the tag name is absent.
		if (!line.contains(tagName))
			return null;

		// (.*?) : any string, up to the first closing tag, so a later tag that starts with the same
		// name (logo, logoStationName) stays out of the value
		Pattern pattern = Pattern.compile(".*" + tagName + "=(.*?)=" + tagName + ".*");
		Matcher matcher = pattern.matcher(line);
		if (matcher.matches())
			return matcher.group(1);
		else
			return null;
	}

	public static String countryCodeToFlagEmoji(String countryCode)
	{
		String flagEmoji = null;

		// Below Lollipop the plain code is returned instead, and null stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return countryCode;

		if (countryCode != null && countryCode.length() == 2)
		{
			// calculate code points for emoji
			int firstEmojiCodePoint = 127462 + Character.codePointAt(countryCode, 0) - 65;
			int secondEmojiCodePoint = 127462 + Character.codePointAt(countryCode, 1) - 65;
			flagEmoji = new String(Character.toChars(firstEmojiCodePoint)) + new String(Character.toChars(secondEmojiCodePoint));
		}

		return flagEmoji;
	}

	public boolean matchesNameOrNickname(String name)
	{
		// Exact, case-sensitive comparison against name, then nickname.
		if (this.name != null && this.name.equals(name))
			return true;
		if (this.nickname != null && this.nickname.equals(name))
			return true;

		return false;
	}

	/**
	 * Shows a station tag that is MusicOnly or NoAds in a separate TextView-element.
	 */
	public void updateTagView(TextView tvStationTag)
	{
		if (tvStationTag == null)
			return;

		// MusicOnly takes precedence when both tags are present. INVISIBLE keeps the view's layout
		// space.
		if (AppPreferences.getBoolean("PREF_KEY_SHOW_TAGS", true) && (isMusicOnly() || isNoAds()))
		{
			tvStationTag.setVisibility(View.VISIBLE);
			int colorRes;

			if (isMusicOnly())
			{
				tvStationTag.setText(R.string.TagMusicOnly);
				colorRes = R.color.colorTagMusicOnly;
			}
			else
			{
				tvStationTag.setText(R.string.TagNoAds);
				colorRes = R.color.colorTagNoAds;
			}

			tvStationTag.setBackgroundResource(colorRes);
		}
		else
			tvStationTag.setVisibility(View.INVISIBLE);
	}

	public String getCountryCode()
	{
		if (countryCode != null && countryCode.length() == 2)
			return countryCode;
		else
			return null;
	}

	public String getFlagEmoji()
	{
		if (!AppPreferences.getBoolean("PREF_KEY_SHOW_FLAGS", true))
			return null;

		String countryCode = getCountryCode();
		return countryCodeToFlagEmoji(countryCode);
	}

	public String getStreamUrl(Context context)
	{
		// Without a usable low-quality URL, the high-quality URL is returned whatever the
		// preference says.
		if (!hasLqStream())
			return streamUrl;

		// Preference values: 1 gives high quality, 2 low quality, and 3 high on Wi-Fi and low
		// otherwise, or low when context is null. Any other number gives high quality.
		String streamQuality = AppPreferences.getString("PREF_KEY_STREAM_QUALITY", "1");
		switch (Integer.parseInt(streamQuality))
		{
			case 1: return streamUrl;
			case 2: return lqStreamUrl;
			case 3:
			{
				if (context == null)
					return lqStreamUrl;
				else if (RadioDialogs.isWifiConnected(context))
					return streamUrl;
				else
					return lqStreamUrl;
			}
			default: return streamUrl;
		}
	}

	public boolean hasLqStream()
	{
		return lqStreamUrl != null && !lqStreamUrl.isEmpty() && lqStreamUrl.contains("http");
	}

	public boolean isMusicOnly()
	{
		return tags != null && tags.contains("MusicOnly");
	}

	public boolean isNoAds()
	{
		return tags != null && tags.contains("NoAds");
	}

	public boolean containsIgnoredWord(String songInfo)
	{
		if (ignoreWords != null && songInfo != null && !songInfo.isEmpty())
		{
			for (int i = 0; i < ignoreWords.length; i++)
			{
				// Lower-casing songInfo makes the match case-insensitive against the already
				// lower-cased words. A word found anywhere as a substring counts.
				songInfo = songInfo.toLowerCase();
				if (songInfo.contains(ignoreWords[i]))
					return true;
			}
		}
		return false;
	}
}
