// Stand-in for Realm's io.realm.internal.android.JsonUtils (Realm 0.8x).
package io.realm.internal.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date parsing for the proxies' JSON import.
 */
public class JsonUtils {

    private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)(?:[+-]\\d{4})?\\)/");

    /**
     * Reads "/Date(millis)/", a number of milliseconds or an ISO 8601 UTC time.
     */
    public static Date stringToDate(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        Matcher matcher = JSON_DATE.matcher(date);
        if (matcher.find()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        try {
            return new Date(Long.parseLong(date));
        } catch (NumberFormatException e) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(date);
            } catch (ParseException pe) {
                throw new IllegalArgumentException("Cannot parse date: " + date, pe);
            }
        }
    }
}
