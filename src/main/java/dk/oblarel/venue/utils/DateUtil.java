package dk.oblarel.venue.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Times of the venue API: ISO 8601 with offset, e.g. "2026-12-16T18:00:00Z".
 */
public class DateUtil {

    /**
     * Returns null when the text is not such a time.
     */
    public static Date getDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            Timber.e(e);
            return null;
        }
    }
}
