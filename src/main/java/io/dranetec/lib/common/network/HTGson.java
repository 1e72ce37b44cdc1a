/*
 * Holds the single Gson instance that the API code uses to read and write JSON, with a custom
 * adapter for Date.
 */
package io.dranetec.lib.common.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.dranetec.lib.common.util.DateTimeUtility;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The API's Gson. Names come from @SerializedName; a Date is written as ISO 8601 UTC with millis
 * and read from ISO 8601 with or without millis, 'Z' or an offset (no zone means UTC).
 */
public class HTGson {

    /**
     * Group 1 is the date and time to the second, group 2 the fraction digits, and group 3 either
     * 'Z' or an offset written ±hhmm or ±hh:mm.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Built once and shared. nullSafe makes JSON null read and write as null without reaching the
     * adapter.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(DateTimeUtility.getFormattedTime(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return parseDate(in.nextString());
                }
            }.nullSafe())
            .create();

    public static Gson gson() {
        return GSON;
    }

    private static Date parseDate(String text) {
        Matcher m = ISO_8601.matcher(text);
        // Text that does not fully match, such as a date with no time, throws; HTCustomRequest
        // then reports it as a ParseError.
        if (!m.matches()) throw new JsonParseException("Not an ISO 8601 date: " + text);
        // The fraction is cut or padded to exactly three digits: ".5" becomes "500", and ".123456"
        // becomes "123".
        String millis = m.group(2) == null ? "000" : (m.group(2) + "00").substring(0, 3);
        // Turns the zone into SimpleDateFormat's Z form: "+05:30" becomes "+0530", while a missing
        // zone or "Z" becomes "+0000".
        String zone = m.group(3) == null || m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
        try {
            // A new SimpleDateFormat on each call, because that class must not be shared between
            // threads.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                    .parse(m.group(1) + "." + millis + zone);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
