/*
 * Uploads the GPS locations stored for one driver and reports one combined outcome to the caller.
 * Locations are read through GPSLocationList from LocationsDatabaseHelper and split into batches
 * by GPSLogRequestList. Each batch is serialized with Gson into a JSON array and sent over the
 * MQTT network client to a topic for that driver. On success a batch's locations are removed from
 * storage and the batch is marked completed. The caller's callback fires only after the request
 * list reports that every batch has been posted.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.network.HTNetworkRequest;
import io.dranetec.lib.common.network.HTNetworkResponse;
import io.dranetec.lib.common.network.HTPostNetworkRequest;
import io.dranetec.lib.common.network.NetworkManager;
import io.dranetec.lib.common.util.HTLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class which performs the actual network call to post location.
 */

class PostLocationManager {
    private final String TAG = PostLocationManager.class.getSimpleName();

    private Context mContext;
    private ServiceHTTPClient mHttpClient;

    private final String GPS_BULK_URL = "gps/bulk/";

    public PostLocationManager(Context context, NetworkManager networkManager) {
        mContext = context;
        mHttpClient = new ServiceHTTPClient(context, TAG);
        this.networkManager = networkManager;
    }

    /**
     * A null list from storage counts the same as an empty one: no pending locations.
     */
    public boolean hasPendingLocations(String driverID) {
        GPSLocationList savedLocationsList = new GPSLocationList(LocationsDatabaseHelper.getInstance(mContext));
        List<GPSLocation> locationsList = savedLocationsList.getLocationsListWithDriverID(driverID);
        if ((locationsList == null) || (locationsList.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts one send per batch without waiting between them. Unlike the device-info path, no
     * outstanding requests are cancelled first. The caller gets a single success or error.
     */
    public void postLocations(String driverID, final PostLocationCallback
            callback) {
        final GPSLocationList savedLocationsList = new GPSLocationList(LocationsDatabaseHelper.getInstance(mContext));
        List<GPSLocation> locationsList = savedLocationsList.getLocationsListWithDriverID(driverID);
        if ((locationsList != null) && (!locationsList.isEmpty())) {

            final GPSLogRequestList gpsLogRequestList = new GPSLogRequestList(locationsList);
            List<GPSLogRequest> gpsLogRequests = gpsLogRequestList.getRequests();
            if ((gpsLogRequests != null) && (!gpsLogRequests.isEmpty())) {

                for (final GPSLogRequest request : gpsLogRequests) {
                    final List<GPSLocation> requestLocations = request.getGpsLocations();
                    final JSONArray jsonArray = getJSONArray(requestLocations);
                    // Null comes from a null batch or from a failed Gson-to-JSONArray conversion.
                    // That batch is marked failed and the loop ends, so later batches are not
                    // sent.
                    if (jsonArray == null) {
                        request.setCompleted(false);

                        if (callback != null) {
                            // The caller is told only if the request list already reports every
                            // batch posted.
                            if (gpsLogRequestList.haveAllLogsBeenPosted())
                                callback.onError(new RuntimeException("JsonArray for one of the requestLocations was null"));
                        }
                        return;
                    }
                    postLocation(driverID, jsonArray, new PostLocationCallback() {
                        @Override
                        public void onPostLocationSuccess() {
                            HTLog.i(TAG, "Pushed " + requestLocations.size() + " locations");

                            // Removes the sent locations from storage so they are not posted
                            // again. The count is logged first because the list is cleared below.
                            savedLocationsList.clearLocations(requestLocations);

                            // Marking the batch completed before the check lets this batch count
                            // toward haveAllLogsBeenPosted.
                            request.setCompleted(true);
                            requestLocations.clear();

                            if (callback != null) {
                                // Batches that finish while others are pending stay silent. For
                                // example, if one of two batches failed earlier, the second
                                // batch's success still leads to onError.
                                if (gpsLogRequestList.haveAllLogsBeenPosted()) {
                                    if (gpsLogRequestList.haveAllLogsBeenPostedSuccessfully())
                                        callback.onPostLocationSuccess();
                                    else
                                        callback.onError(new RuntimeException("All locations weren't posted successfully!"));
                                }
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // Failed locations stay in storage because clearLocations runs only on
                            // success.
                            request.setCompleted(false);
                            HTLog.e(TAG, "OnPostingLocation Failure. Count: " +
                                    requestLocations.size() + " Exception: "
                                    + ((exception != null) ? exception : "null"));

                            if (callback != null) {
                                // A null exception is replaced with a generic one, so the caller
                                // never receives null here.
                                if (gpsLogRequestList.haveAllLogsBeenPosted())
                                    callback.onError((exception != null) ? exception : new RuntimeException("All locations weren't posted successfully!"));
                            }
                        }
                    });
                }
            } else {
                // Batching produced no requests, so this counts as success with nothing sent.
                if (callback != null) {
                    callback.onPostLocationSuccess();
                }
            }
        } else {
            // No stored locations for this driver is reported as success.
            if (callback != null) {
                callback.onPostLocationSuccess();
            }
        }
    }

    private final String GPS_LOG_BASE_TOPIC = "GPSLog/";
    /**
     * Version string sent with every location request.
     */
    private final String VERSION_NAME = "TransmitterSDK/1.5.0";

    private void postLocation(String driverID, JSONArray jsonArray,
                              final PostLocationCallback callback) {

        // Builds the topic from the staging prefix, the GPS log base and the driver ID. For
        // example, driverID "d7" gives "Staging/GPSLog/d7".
        String gpsLogsTopic = "Staging/" + GPS_LOG_BASE_TOPIC + driverID;
        // The response is parsed as a JSONArray, but its content is ignored: any response counts
        // as success. The error listener forwards only the exception.
        HTPostNetworkRequest<JSONArray> request = new HTPostNetworkRequest<>(
                TAG, mContext, VERSION_NAME, gpsLogsTopic,
                HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT, jsonArray, JSONArray.class,
                new HTNetworkResponse.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        if (callback != null) {
                            callback.onPostLocationSuccess();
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

        // Dispatch goes through the NetworkManager passed to the constructor.
        networkManager.execute(mContext, request);
    }

    private NetworkManager networkManager;

    /**
     * Converts via a Gson string because GPSLocation objects cannot be put into a JSONArray
     * directly. A null list gives null.
     */
    private JSONArray getJSONArray(List<GPSLocation> gpsLocations) {

        if (gpsLocations == null) {
            return null;
        }

        Gson gson = HTGson.gson();
        String dataString = gson.toJson(gpsLocations);

        JSONArray jsonArray = null;

        try {
            // Re-parses the Gson output into an org.json array. A parse failure is only logged and
            // leaves null, which postLocations treats as a failed batch.
            jsonArray = new JSONArray(dataString);
        } catch (JSONException e) {
            HTLog.e(TAG, "Exception while creating JSONObject");
        }
        return jsonArray;
    }
}
