/*
 * Sends Volley requests through one process-wide queue, created on first use. Instances only hold
 * the context used for that creation. Also offers a static check for an active network connection.
 */
package io.dranetec.lib.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Queues Volley requests on one RequestQueue shared by every instance. Its HurlStack rewrites
 * the API base URL to the io.dranetec.lib.api_url setting when that is set.
 */
public class HTHttpClient {

    private static final String API_BASE_URL = "https://api.tracking-staging.example/";
    private static final String API_URL_PROPERTY = "io.dranetec.lib.api_url";

    private static RequestQueue sRequestQueue;

    private Context mContext;

    public HTHttpClient(Context context) {
        mContext = context;
    }

    /**
     * synchronized, so two first callers still create one queue. The application context keeps the
     * queue from holding the caller's context.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                    new HurlStack(HTHttpClient::rewriteUrl));
        }
        return sRequestQueue;
    }

    /**
     * With the property set to P, a URL of API_BASE_URL + "api/v1/device_logs/" becomes P +
     * "api/v1/device_logs/". P must therefore end with "/". URLs that do not start with the base
     * URL are left unchanged.
     */
    private static String rewriteUrl(String url) {
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        if (apiUrl != null && url.startsWith(API_BASE_URL)) {
            return apiUrl + url.substring(API_BASE_URL.length());
        }
        return url;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag is what cancelPendingRequests matches against.
        request.setTag(tag);
        getRequestQueue(mContext).add(request);
    }

    /**
     * Cancels the queued and running requests with this tag; their listeners are not called.
     */
    public void cancelPendingRequests(String tag) {
        getRequestQueue(mContext).cancelAll(tag);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and so does a network that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
