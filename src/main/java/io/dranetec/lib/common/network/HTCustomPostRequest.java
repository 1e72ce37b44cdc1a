package io.dranetec.lib.common.network;

import android.content.Context;

import com.android.volley.Response;

import java.util.HashMap;

/**
 * A POST to the API with its headers; the reply is read with HTGson into T.
 */
public class HTCustomPostRequest<T> extends HTCustomRequest<T> {

    public HTCustomPostRequest(String versionName, String url, HashMap<String, String> headers,
                               String jsonBody, Context context, Class<T> responseType,
                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, versionName, url, headers, jsonBody, context, responseType, listener, errorListener);
    }
}
