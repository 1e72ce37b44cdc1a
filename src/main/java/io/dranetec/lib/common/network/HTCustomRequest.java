/*
 * Volley request base used by the GET and POST subclasses. The constructor stores the extra
 * headers, the body, the context and the listener. Volley then calls getHeaders and getBody when
 * it sends the request, parseNetworkResponse to turn the reply bytes into T, and deliverResponse
 * to pass the result on. Failures go to the error listener handed to Request.
 */
package io.dranetec.lib.common.network;

import android.content.Context;
import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import io.dranetec.lib.common.DraneTec;
import io.dranetec.lib.common.model.DeviceID;
import io.dranetec.lib.common.util.DateTimeUtility;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared part of HTCustomGetRequest and HTCustomPostRequest: the API headers, a JSON body
 * and the reply read with HTGson into T (an empty reply gives null).
 */
abstract class HTCustomRequest<T> extends Request<T> {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String mVersionName;
    private final HashMap<String, String> mHeaders;
    private final String mJsonBody;
    private final Context mContext;
    private final Class<T> mResponseType;
    private final Response.Listener<T> mListener;

    HTCustomRequest(int method, String versionName, String url, HashMap<String, String> headers,
                    String jsonBody, Context context, Class<T> responseType,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mVersionName = versionName;
        mHeaders = headers;
        mJsonBody = jsonBody;
        mContext = context;
        mResponseType = responseType;
        mListener = listener;
    }

    /**
     * Built when Volley sends the request, so Device-Time is the send time. The given headers
     * come last and win on a clash.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        String publishableKey = DraneTec.getPublishableKey(mContext);
        // With no key in the manifest the header is "Token " with nothing after it.
        params.put("Authorization", "Token " + (publishableKey == null ? "" : publishableKey));
        // Combines the platform release string with the version name the caller passed in.
        params.put("User-Agent", "Dranetec (Android " + Build.VERSION.RELEASE + ") " + mVersionName);
        params.put("Device-Time", DateTimeUtility.getCurrentTime());
        // The first call on a device without ANDROID_ID creates and stores a random ID.
        params.put("DeviceID", DeviceID.getDeviceId(mContext));
        if (mHeaders != null) params.putAll(mHeaders);
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body means the request is sent without one.
        return mJsonBody == null ? null : mJsonBody.getBytes(UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the reply's Content-Type, and UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // A blank or whitespace-only reply still succeeds, with a null result, so listeners
            // must accept null.
            T result = json.trim().isEmpty() ? null : HTGson.gson().fromJson(json, mResponseType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the parsed reply is dropped.
        if (mListener != null) mListener.onResponse(response);
    }
}
