package io.dranetec.lib.common.network;

import com.android.volley.VolleyError;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's message out of a failed request's error body.
 */
public class HTHttpStatusUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String DEFAULT_MESSAGE = "Something went wrong. Please try again.";

    /**
     * The "message" member of a JSON error body, else its "detail", else the body text, else a
     * generic text.
     */
    public static String getMessage(VolleyError volleyError) {
        if (volleyError == null || volleyError.networkResponse == null
                || volleyError.networkResponse.data == null) {
            return DEFAULT_MESSAGE;
        }
        String body = new String(volleyError.networkResponse.data, UTF_8);
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("message")) return json.getString("message");
            if (json.has("detail")) return json.getString("detail");
        } catch (JSONException e) {
            // Not a JSON object: the body text itself is the message.
        }
        return body.trim().isEmpty() ? DEFAULT_MESSAGE : body;
    }

    public static Exception getException(VolleyError volleyError) {
        return new Exception(getMessage(volleyError));
    }
}
