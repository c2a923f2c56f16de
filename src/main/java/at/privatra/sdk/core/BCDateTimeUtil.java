package at.privatra.sdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing for the server's time stamps.
 */
public final class BCDateTimeUtil {

	/**
	 * ISO 8601 with milliseconds and zone, e.g. "2019-03-14T10:22:33.123Z".
	 */
	public static final String DATE_FORMAT_LONG = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private BCDateTimeUtil() {
	}

	/**
	 * Parses a date in the given format; null when the text is null or does not match.
	 */
	public static Date dateFromString(String text, String format) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
