package io.dranetec.lib.common.network;

import android.content.Context;

/**
 * A request NetworkManager sends over HTTP (url is the URL) or MQTT (url is the topic).
 */
public abstract class HTNetworkRequest {

    public enum HTNetworkClient {
        HT_NETWORK_CLIENT_HTTP,
        HT_NETWORK_CLIENT_MQTT
    }

    private String tag;
    private Context context;
    private String versionName;
    private String url;
    private HTNetworkClient networkClient;

    protected HTNetworkRequest(String tag, Context context, String versionName, String url,
                               HTNetworkClient networkClient) {
        this.tag = tag;
        this.context = context;
        this.versionName = versionName;
        this.url = url;
        this.networkClient = networkClient;
    }

    public String getTag() {
        return tag;
    }

    public Context getContext() {
        return context;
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
}
