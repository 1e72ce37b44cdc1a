package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.Response;

import java.util.HashMap;

/**
 * A GET to the API with its headers; the reply is read with HTGson into T.
 */
public class HTCustomGetRequest<T> extends HTCustomRequest<T> {

    public HTCustomGetRequest(String versionName, String url, HashMap<String, String> headers,
                              String jsonBody, Context context, Class<T> responseType,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, versionName, url, headers, jsonBody, context, responseType, listener, errorListener);
    }
}
