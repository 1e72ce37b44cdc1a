/*
 * Sends the log lines kept by HTLog through NetworkManager. Over HTTP they go to the device-logs
 * URL; over MQTT they go to a topic for this device. One instance per process is created lazily
 * from the application context. On success, exactly the lines that were sent are removed from
 * HTLog.
 */
package io.dranetec.lib.common.logs;

import android.content.Context;

import io.dranetec.lib.common.model.DeviceID;
import io.dranetec.lib.common.network.HTNetworkRequest;
import io.dranetec.lib.common.network.HTPostNetworkRequest;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.util.HTLog;

import java.util.List;

import org.json.JSONArray;

/**
 * Posts the lines HTLog kept, as a JSON array of strings, and drops them once the post
 * succeeded.
 */
public class PostDeviceLogsManager {

    private static final String TAG = PostDeviceLogsManager.class.getSimpleName();
    private static final String DEVICE_LOGS_URL = "https://api.tracking-staging.example/api/v1/device_logs/";
    private static final String DEVICE_LOGS_BASE_TOPIC = "Staging/DeviceLogs/";

    /**
     * Lazily created by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    private static PostDeviceLogsManager sInstance;

    private Context mContext;
    private NetworkManager mNetworkManager;

    private PostDeviceLogsManager(Context context) {
        mContext = context;
        mNetworkManager = new NetworkManager(context);
    }

    public static synchronized PostDeviceLogsManager getInstance(Context context) {
        if (sInstance == null) {
            // Uses the application context, so the singleton does not hold on to the caller's
            // context.
            sInstance = new PostDeviceLogsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean hasPendingDeviceLogs() {
        return HTLog.hasDeviceLogs();
    }

    /**
     * Lines logged while the post is under way are kept for the next post. A failed post keeps
     * all of them.
     */
    public void postDeviceLogs(String versionName, HTNetworkRequest.HTNetworkClient networkClient) {
        // A snapshot of the lines. The success listener removes this same list, not whatever HTLog
        // holds by then.
        final List<String> deviceLogs = HTLog.getDeviceLogs();
        // When there are no lines, no request is made.
        if (deviceLogs.isEmpty()) return;

        // For MQTT the topic is the base plus this device's ID, as DeviceID gives it; otherwise
        // the fixed HTTP URL is used.
        String url = networkClient == HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT
                ? DEVICE_LOGS_BASE_TOPIC + DeviceID.getDeviceId(mContext)
                : DEVICE_LOGS_URL;
        // The reply type is Object because the success listener ignores the reply body. The error
        // listener only logs, so the lines stay in HTLog for a later call.
        HTPostNetworkRequest<Object> request = new HTPostNetworkRequest<>(TAG, mContext, versionName, url,
                networkClient, new JSONArray(deviceLogs), Object.class,
                response -> HTLog.removeDeviceLogs(deviceLogs),
                (volleyError, exception) -> HTLog.e(TAG, "Device logs post failed: " + exception));
        mNetworkManager.execute(mContext, request);
    }
}
