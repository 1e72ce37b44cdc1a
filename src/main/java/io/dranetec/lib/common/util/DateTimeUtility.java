/*
 * Formats dates as ISO 8601 strings in UTC with milliseconds.
 */
package io.dranetec.lib.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtility {

    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Now, as an ISO 8601 UTC string, e.g. "2024-05-01T10:15:30.123Z".
     */
    public static String getCurrentTime() {
        return getFormattedTime(new Date());
    }

    public static String getFormattedTime(Date date) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe; Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        // The 'Z' is a literal, so the zone must be UTC: new Date(0) gives
        // "1970-01-01T00:00:00.000Z".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
