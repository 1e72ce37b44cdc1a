/*
 * Uploads the device-info records stored for one driver and reports one combined result to the
 * caller. Records are read through DeviceInfoList from DeviceInfoDatabaseHelper and split into
 * batches by DeviceInfoRequestList. Each batch becomes a JSON array and is sent over the MQTT
 * network client to a topic for that driver. On success a batch's records are deleted from storage
 * and the batch is marked completed. The caller's callback fires only once the request list
 * reports that every batch has been posted.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;

import com.android.volley.VolleyError;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.common.network.HTNetworkRequest;
import io.dranetec.lib.common.network.HTNetworkResponse;
import io.dranetec.lib.common.network.HTPostNetworkRequest;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.util.HTLog;

import java.util.List;

import org.json.JSONArray;

/**
 * Class which performs the actual network call to post device info.
 */

class PostDeviceInfoManager {
    /**
     * Serves as the log tag, the network request tag and the key passed to cancelRequests.
     */
    private final String TAG = PostDeviceInfoManager.class.getSimpleName();

    private Context mContext;
    private ServiceHTTPClient mHttpClient;

    public PostDeviceInfoManager(Context context, NetworkManager networkManager) {
        mContext = context;
        // The HTTP client is created under this class's TAG, the same key that postDeviceInfo
        // later cancels by.
        mHttpClient = new ServiceHTTPClient(context, TAG);
        this.networkManager = networkManager;
    }

    /**
     * A null list from storage counts the same as an empty one: nothing pending.
     */
    public boolean hasPendingDeviceInfo(String driverID) {
        DeviceInfoList savedDeviceInfoList = new
                DeviceInfoList(driverID, DeviceInfoDatabaseHelper.getInstance(mContext));
        List<DeviceInfo> deviceInfoList = savedDeviceInfoList.getDeviceInfoListWithDriverID(driverID);
        if ((deviceInfoList == null) || (deviceInfoList.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts one send per batch without waiting between them. The caller gets a single outcome:
     * success with SDKControls, an error, or success with null controls when nothing is stored.
     */
    public void postDeviceInfo(String driverID, final PostDeviceInfoCallback
            callback) {
        final DeviceInfoList savedDeviceInfoList = new DeviceInfoList(driverID, DeviceInfoDatabaseHelper.getInstance(mContext));
        List<DeviceInfo> deviceInfoList = savedDeviceInfoList.getDeviceInfoListWithDriverID(driverID);
        if ((deviceInfoList != null) && (!deviceInfoList.isEmpty())) {

            final DeviceInfoRequestList deviceInfoRequestList = new DeviceInfoRequestList(deviceInfoList);
            List<DeviceInfoRequest> deviceInfoRequests = deviceInfoRequestList.getRequests();
            if ((deviceInfoRequests != null) && (!deviceInfoRequests.isEmpty())) {
                // Cancels outstanding requests held under this class's TAG before the new batches
                // go out.
                mHttpClient.cancelRequests(TAG);

                for (final DeviceInfoRequest request : deviceInfoRequests) {
                    final List<DeviceInfo> requestDeviceInfo = request.getDeviceInfo();
                    final JSONArray jsonArray = getJSONArray(requestDeviceInfo);

                    // getJSONArray returns null only for a null batch list. That batch is marked
                    // failed and the method returns, so later batches in the loop are not sent.
                    // The caller hears of it only if the request list already reports all batches
                    // posted.
                    if (jsonArray == null) {
                        request.setCompleted(false);

                        if (callback != null) {
                            if (deviceInfoRequestList.haveAllLogsBeenPosted())
                                callback.onError(new RuntimeException("JsonArray for one of the requestDeviceInfo was null"));
                        }
                        return;
                    }
                    postDeviceInfo(driverID, jsonArray, new PostDeviceInfoCallback() {
                        @Override
                        public void onPostDeviceInfoSuccess(SDKControls sdkControls) {
                            HTLog.i(TAG, "Pushed " + requestDeviceInfo.size() + " deviceInfo logs");

                            // Deletes the sent records from storage so a later call does not post
                            // them again. The log line above reads the count first because the
                            // list is cleared just below.
                            savedDeviceInfoList.clearDeviceInfo(requestDeviceInfo);

                            // The batch is marked completed before the check below so that it
                            // counts toward haveAllLogsBeenPosted.
                            request.setCompleted(true);
                            requestDeviceInfo.clear();

                            if (callback != null) {
                                // Batches that finish while others are still pending stay silent.
                                // For example, with three batches where one failed, the caller
                                // gets onError once all three are marked, even if this batch
                                // succeeded.
                                if (deviceInfoRequestList.haveAllLogsBeenPosted()) {
                                    if (deviceInfoRequestList.haveAllLogsBeenPostedSuccessfully())
                                        callback.onPostDeviceInfoSuccess(sdkControls);
                                    else
                                        callback.onError(new RuntimeException("All deviceInfo weren't posted successfully!"));
                                }
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // A failed batch keeps its records in storage because clearDeviceInfo
                            // is only called on success.
                            request.setCompleted(false);
                            HTLog.e(TAG, "OnPostingDeviceInfo Failure. Count: " +
                                    requestDeviceInfo.size() + " Exception: "
                                    + ((exception != null) ? exception : "null"));

                            if (callback != null) {
                                // A null exception is replaced with a generic one, so the caller
                                // never receives null from this path.
                                if (deviceInfoRequestList.haveAllLogsBeenPosted())
                                    callback.onError((exception != null) ? exception : new RuntimeException("All deviceInfo weren't posted successfully!"));
                            }
                        }
                    });
                }
            } else {
                // Batching produced no requests, so this is treated as nothing to send.
                if (callback != null) {
                    callback.onPostDeviceInfoSuccess(null);
                }
            }
        } else {
            // No stored records for this driver gives success with null controls.
            if (callback != null) {
                callback.onPostDeviceInfoSuccess(null);
            }
        }
    }

    private static final String HEALTH_LOG_BASE_TOPIC = "DeviceHealth/";
    /**
     * Version string sent with every device-info request.
     */
    private final String VERSION_NAME = "TransmitterSDK/1.5.0";

    /**
     * Sends one batch. The topic is the staging prefix, the health base and the driver ID, so
     * driverID "d7" gives "Staging/DeviceHealth/d7".
     */
    private void postDeviceInfo(String driverID, JSONArray jsonArray,
                                final PostDeviceInfoCallback callback) {

        String deviceInfoTopic = "Staging/" + HEALTH_LOG_BASE_TOPIC + driverID;
        // The response is parsed as SDKControls and passed on. The error listener forwards only
        // the exception and drops the VolleyError.
        HTPostNetworkRequest<SDKControls> request = new HTPostNetworkRequest<>(
                TAG, mContext, VERSION_NAME, deviceInfoTopic,
                HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT, jsonArray, SDKControls.class,
                new HTNetworkResponse.Listener<SDKControls>() {

                    @Override
                    public void onResponse(SDKControls sdkControls) {
                        if (callback != null) {
                            callback.onPostDeviceInfoSuccess(sdkControls);
                        }
                    }
                },
                new HTNetworkResponse.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError, Exception exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }
        );

        // Dispatch goes through the NetworkManager given to the constructor, not through
        // mHttpClient.
        networkManager.execute(mContext, request);
    }

    private NetworkManager networkManager;

    /**
     * Puts one getDeviceInfoJson entry per record into the array. An empty list gives an empty
     * array; only a null list gives null.
     */
    private JSONArray getJSONArray(List<DeviceInfo> deviceInfoList) {

        JSONArray jsonArray = null;

        if (deviceInfoList != null) {

            jsonArray = new JSONArray();
            for (DeviceInfo deviceInfo : deviceInfoList) {
                jsonArray.put(deviceInfo.getDeviceInfoJson());
            }
        }
        return jsonArray;
    }
}
