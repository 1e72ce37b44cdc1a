/*
 * Base class for the requests NetworkManager sends. It holds the caller's tag, a version name, the
 * URL or topic, the transport, the reply type and both listeners. All of these are set once in the
 * constructor and only read back afterwards. Subclasses add the GET/subscribe callbacks or the
 * POST data.
 */
package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * A request NetworkManager sends over HTTP (url is the URL) or MQTT (url is the topic); its reply
 * is read as responseType.
 */
public abstract class HTNetworkRequest<T> {

    /**
     * Picks the transport, which also decides whether url is read as an HTTP URL or an MQTT topic.
     */
    public enum HTNetworkClient {
        HT_NETWORK_CLIENT_HTTP,
        HT_NETWORK_CLIENT_MQTT
    }

    /**
     * The caller's own label; for example, PostDeviceLogsManager passes its simple class name.
     */
    private String tag;
    private String versionName;
    private String url;
    private HTNetworkClient networkClient;

    /**
     * The class that a reply is read into; PostDeviceLogsManager passes Object.class because it
     * ignores the reply.
     */
    private Class<T> responseType;

    private HTNetworkResponse.Listener<T> listener;

    private HTNetworkResponse.ErrorListener errorListener;

    protected HTNetworkRequest(String tag, Context context, String versionName, String url,
                               HTNetworkClient networkClient, Class<T> responseType,
                               HTNetworkResponse.Listener<T> listener,
                               HTNetworkResponse.ErrorListener errorListener) {
        this.tag = tag;
        this.versionName = versionName;
        this.url = url;
        this.networkClient = networkClient;
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public String getTag() {
        return tag;
    }


    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public HTNetworkClient getNetworkClient() {
        return networkClient;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public HTNetworkResponse.Listener<T> getListener() {
        return listener;
    }

    public HTNetworkResponse.ErrorListener getErrorListener() {
        return errorListener;
    }
}
