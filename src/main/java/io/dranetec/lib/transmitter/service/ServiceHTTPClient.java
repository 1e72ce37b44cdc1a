/*
 * Sends the transmitter's location, controls, trip, task and shift calls to the tracking API over
 * an HTHttpClient request queue, with one asynchronous Volley request per public method. Each
 * method builds a URL from its IDs, serialises its arguments to JSON with HTGson, attaches battery
 * headers (plus device headers for controls), and queues the request under a tag. Successful
 * responses go straight to the caller's callback. Failures mostly pass through onError, which maps
 * the VolleyError to a typed exception; getSDKControls instead hands the raw error to its own
 * callback. The queue tag is what cancelRequests matches: refreshTrip and refreshTask tag by ID,
 * getSDKControls by the caller's tag, and every other method by mTag.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;

import io.dranetec.lib.common.DraneTec;
import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.common.exception.NoConnectionException;
import io.dranetec.lib.common.exception.NoResponseException;
import io.dranetec.lib.common.exception.ServerException;
import io.dranetec.lib.common.model.BatteryState;
import io.dranetec.lib.common.model.DeviceID;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.common.network.HTCustomGetRequest;
import io.dranetec.lib.common.network.HTCustomPostRequest;
import io.dranetec.lib.common.network.HTGson;
import io.dranetec.lib.common.network.HTHttpClient;
import io.dranetec.lib.common.network.HTHttpStatusUtils;
import io.dranetec.lib.common.util.DateTimeUtility;
import io.dranetec.lib.common.util.HTLog;
import io.dranetec.lib.transmitter.model.HTShift;
import io.dranetec.lib.transmitter.model.HTShiftParams;
import io.dranetec.lib.transmitter.model.HTTrip;
import io.dranetec.lib.transmitter.model.HTTripParams;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class ServiceHTTPClient {

    /**
     * Source of the battery state, device ID and publishable key, and passed into every custom
     * request.
     */
    private Context mContext;
    /**
     * Serves both as the log tag and as the default queue tag, so cancelRequests(mTag) targets
     * every request queued without an explicit tag.
     */
    private String mTag;
    private HTHttpClient mHTTPClient;
    /**
     * Sent as the suffix of the User-Agent header in getRequestHeaders and handed to every
     * HTCustomGetRequest and HTCustomPostRequest.
     */
    private final String VERSION_NAME = "TransmitterSDK/1.5.0";

    public ServiceHTTPClient(Context context, String tag) {
        mContext = context;
        mTag = tag;
        mHTTPClient = new HTHttpClient(context);
    }

    /**
     * Turns a failure into one callback call, checking cases in a fixed order: null error, no
     * connection, no response, 5xx, then anything else. A 503 lands in the ServerException branch,
     * while a 404 falls through to HTHttpStatusUtils.getException. A null callback is allowed; the
     * error is then only logged, and the no-connection and no-response branches log nothing.
     */
    private void onError(VolleyError volleyError, ApiErrorCallback callback) {
        // Reached when postLocations rejects its arguments; the callback then receives a null
        // VolleyError alongside the exception.
        if (volleyError == null) {
            if (callback != null) {
                callback.onError(null, new NoResponseException("Something went wrong. Please try again."));
            }
            HTLog.e(mTag, "Something went wrong. Please try again.");
            return;
        }
        // Tested before the networkResponse check so that a connection failure is reported as such
        // even when it carries no response.
        if (volleyError instanceof NoConnectionError) {
            if (callback != null) {
                callback.onError(volleyError, new NoConnectionException("We had some trouble connecting. Please try again in sometime."));
            }
            return;
        } else if (volleyError.networkResponse == null) {
            if (callback != null) {
                callback.onError(volleyError, new NoResponseException("There was no response from the server. Please try again in sometime."));
            }
            return;
        } else if (volleyError.networkResponse.statusCode >= 500 && volleyError.networkResponse.statusCode <= 599) {
            if (callback != null) {
                callback.onError(volleyError, new ServerException(HTHttpStatusUtils.getMessage(volleyError)));
            }
            HTLog.e(mTag, "Internal Server Error: We have been notified and try again later.");
            return;
        }
        // Remaining statuses, mostly 4xx, are logged with a stack trace and mapped by
        // HTHttpStatusUtils.
        HTLog.e(mTag, "Error occurred in onError in ServiceHTTPClient: " + volleyError.networkResponse);
        Exception e = HTHttpStatusUtils.getException(volleyError);
        HTLog.e(mTag, e.getMessage(), e);
        if (callback != null) {
            callback.onError(volleyError, e);
        }
    }

    /**
     * Builds the headers for postLocations only; the custom requests in the other methods receive
     * just the battery map, plus device headers for controls. Battery entries are copied last, so
     * a battery key with the same name as a fixed header replaces it.
     */
    private Map<String, String> getRequestHeaders() {
        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> batteryHeader = new HashMap<>();
        batteryHeader.putAll(batteryState.getBatteryHeader());

        Map<String, String> params = new HashMap<>();
        String publishableKey = DraneTec.getPublishableKey(mContext);
        // A missing publishable key does not stop the request; the Authorization header is still
        // sent, just without a key.
        if (publishableKey == null) {
            publishableKey = "";
        }
        params.put("Authorization", "Token " + publishableKey);
        params.put("User-Agent", "Dranetec (Android " + Build.VERSION.RELEASE + ") " + VERSION_NAME);
        // Volley asks for headers when it sends the request, so Device-Time and battery values
        // reflect send time rather than queue time.
        params.put("Device-Time", DateTimeUtility.getCurrentTime());
        params.put("DeviceID", DeviceID.getDeviceId(mContext));
        for (HashMap.Entry<String, String> batteryParam : batteryHeader.entrySet()) {
            params.put(batteryParam.getKey(), batteryParam.getValue());
        }
        return params;
    }

    /**
     * Cancellation is by tag, so callers must pass the same tag the request was queued with: a
     * trip or task ID for the refresh methods, mTag for most others.
     */
    public void cancelRequests(String reqTag) {
        if (mHTTPClient != null) {
            mHTTPClient.cancelPendingRequests(reqTag);
        }
    }

    /**
     * Posts a batch of location fixes; only success or failure is reported, never any response
     * data.
     */
    public void postLocations(String locationsURL, JSONArray jsonArray, final ClientPostLocationCallback callback) {
        // Missing arguments fail through the callback rather than by exception, arriving as a
        // NoResponseException with a null VolleyError.
        if (locationsURL == null || jsonArray == null) {
            onError(null, callback);
            return;
        }

        JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.POST, locationsURL, jsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        onPostLocationSuccess(callback);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onPostLocationError(error, callback);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt each time Volley asks for them rather than captured when the
                // request is created.
                return getRequestHeaders();
            }

            // The response body is ignored; a successful post yields an empty array
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new JSONArray("[]"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        // Queued under mTag, so cancelRequests(mTag) also drops pending location posts.
        mHTTPClient.addToRequestQueue(arrayRequest, mTag);
    }

    private void onPostLocationSuccess(ClientPostLocationCallback postLocationCallback) {
        HTLog.i(mTag, "Successfully posted location data");
        if (postLocationCallback != null) postLocationCallback.onPostLocationSuccess();
    }

    private void onPostLocationError(VolleyError error, ClientPostLocationCallback postLocationCallback) {
        HTLog.w(mTag, "Error posting location data");
        // With a null callback only the warning is logged and onError is skipped.
        if (postLocationCallback != null) onError(error, postLocationCallback);
    }

    /**
     * Unlike the other methods, bad arguments here throw IllegalArgumentException synchronously
     * before anything is queued, and errors reach the callback as the raw VolleyError with no
     * mapping through onError.
     */
    public void getSDKControls(String reqTag, String driverID, JSONArray jsonArray, final SDKControlsCallback controlsCallback) {

        if (TextUtils.isEmpty(driverID)) {
            HTLog.e(mTag, "'driverID' is required to fetch SdkControls");
            throw new IllegalArgumentException("Required Parameter: 'driverID' is required to fetch SdkControls");
        }

        if (controlsCallback == null) {
            HTLog.e(mTag, "'callback' is required to fetch SdkControls");
            throw new IllegalArgumentException("Required Parameter: 'callback' is required to fetch SdkControls");
        }

        String url = "https://api.tracking-staging.example/api/v1/drivers/" + driverID + "/health/";

        BatteryState batteryState = new BatteryState(mContext);
        DeviceID deviceID = new DeviceID();
        HashMap<String, String> batteryHeader = new HashMap<>();
        batteryHeader.putAll(batteryState.getBatteryHeader());
        // Device headers are merged after battery headers, so on a key clash the device value is
        // the one sent.
        batteryHeader.putAll(deviceID.getDeviceHeader());

        String jsonArrayStr = null;
        // If serialising the array runs out of memory, the body stays null and the request is
        // still queued.
        try {
            if (jsonArray != null)
                jsonArrayStr = jsonArray.toString();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        HTCustomPostRequest<SDKControls> sdkControlsRequest = new HTCustomPostRequest<SDKControls>(
                VERSION_NAME,
                url,
                batteryHeader,
                jsonArrayStr,
                mContext,
                SDKControls.class, new Response.Listener<SDKControls>() {

            @Override
            public void onResponse(SDKControls response) {
                controlsCallback.onSuccess(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                controlsCallback.onError(error);
            }
        });

        // Tagged with the caller's reqTag rather than mTag, so only cancelRequests(reqTag) cancels
        // it.
        mHTTPClient.addToRequestQueue(sdkControlsRequest, reqTag);
    }

    /**
     * params must not be null, since its trip ID and toString are read before anything else.
     */
    public void startTrip(HTTripParams params, final ClientTripStatusCallback callback) {

        String startTripURL = "https://api.tracking-staging.example/api/v1/trips/";
        // With a trip ID such as "abc" the request goes to the trips path plus "abc/start/"; with
        // a null or empty ID it posts to the trips collection itself.
        if (!TextUtils.isEmpty(params.getTripID())) {
            startTripURL = startTripURL + params.getTripID() + "/start/";
        }
        HTLog.i(mTag, "Starting Trip with following details: " + params.toString());

        Gson gson = HTGson.gson();
        String jsonStr = null;
        // The params are serialised twice; jsonStr stays null when the serialised text is empty.
        if (!TextUtils.isEmpty(gson.toJson(params))) {
            jsonStr = gson.toJson(params);
        }

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> batteryHeader = batteryState.getBatteryHeader();
        HTCustomPostRequest<HTTrip> customRequest = new HTCustomPostRequest<HTTrip>(
                VERSION_NAME,
                startTripURL,
                batteryHeader,
                jsonStr,
                mContext,
                HTTrip.class,
                new Response.Listener<HTTrip>() {
                    @Override
                    public void onResponse(HTTrip response) {
                        // The first argument is always false on this path.
                        if (callback != null) callback.onSuccess(false, response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );
        mHTTPClient.addToRequestQueue(customRequest, mTag);
    }

    /**
     * Refreshes a trip's status with a GET; the trip ID is both part of the URL and the queue tag.
     */
    public void refreshTrip(String tripID, final ClientTripStatusCallback callback) {
        // Cancels anything still queued under this trip ID before queuing the new request under
        // the same tag, so repeated refreshes do not pile up.
        cancelRequests(tripID);

        String url = "https://api.tracking-staging.example/api/v1/trips/" + tripID + "/";

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        HTCustomGetRequest<HTTrip> tripStatusRequest = new HTCustomGetRequest<HTTrip>(
                VERSION_NAME,
                url,
                headers,
                null,
                mContext,
                HTTrip.class,
                new Response.Listener<HTTrip>() {
                    @Override
                    public void onResponse(HTTrip response) {
                        if (callback != null) callback.onSuccess(false, response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(tripStatusRequest, tripID);
    }

    /**
     * Posts the end of one trip with the given completion time and location as the body.
     */
    public void endTrip(String tripID, Date completionTime, Location location, final ClientEndTripCallback endTripCallback) {
        String url = "https://api.tracking-staging.example/api/v1/trips/" + tripID + "/end/";

        EndTripRequest endTripRequest = new EndTripRequest(location, completionTime);

        Gson gson = HTGson.gson();
        String jsonStr = null;
        if (!TextUtils.isEmpty(gson.toJson(endTripRequest))) {
            jsonStr = gson.toJson(endTripRequest);
        }

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        HTCustomPostRequest<HTTrip> tripStatusRequest = new HTCustomPostRequest<HTTrip>(
                VERSION_NAME,
                url,
                headers,
                jsonStr,
                mContext,
                HTTrip.class,
                new Response.Listener<HTTrip>() {
                    @Override
                    public void onResponse(HTTrip response) {
                        HTLog.i(mTag, "Trip ended successfully.");
                        // Defaults to true, so a null response or a missing live flag reports the
                        // driver as still active.
                        boolean isDriverActive = true;
                        if (response != null && response.getIsDriverLive() != null)
                            isDriverActive = response.getIsDriverLive();
                        if (endTripCallback != null) endTripCallback.onSuccess(false, response, isDriverActive);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, endTripCallback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(tripStatusRequest, mTag);
    }

    /**
     * Ends every trip of a driver in one call; success carries no data.
     */
    public void endAllTrips(final String driverID, Date completionTime, Location location, final ClientEndAllTripsCallback endAllTripsCallback) {
        String url = "https://api.tracking-staging.example/api/v1/drivers/" + driverID + "/end_trip/";

        EndTripRequest endTripRequest = new EndTripRequest(location, completionTime);

        Gson gson = HTGson.gson();
        String jsonStr = null;
        if (!TextUtils.isEmpty(gson.toJson(endTripRequest))) {
            jsonStr = gson.toJson(endTripRequest);
        }

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        // The response is parsed as a plain Object and discarded; only its arrival triggers
        // onSuccess.
        HTCustomPostRequest<Object> endAllTripsRequest = new HTCustomPostRequest<>(
                VERSION_NAME,
                url,
                headers,
                jsonStr,
                mContext,
                Object.class,
                new Response.Listener<Object>() {

                    @Override
                    public void onResponse(Object response) {
                        HTLog.i(mTag, "All Trips ended successfully for driver: " + driverID);
                        if (endAllTripsCallback != null) endAllTripsCallback.onSuccess();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, endAllTripsCallback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(endAllTripsRequest, mTag);

    }

    /**
     * Fetches a single task through the expanded task list endpoint filtered by ID, and reports
     * the first entry.
     */
    public void refreshTask(final String taskID, final ClientTaskStatusCallback taskStatusCallback) {
        // Same cancel-then-queue pattern as refreshTrip, keyed by task ID.
        cancelRequests(taskID);
        StringBuilder requestUrl = new StringBuilder("https://api.tracking-staging.example/api/v1/tasks/expanded")
                .append("?id=" + taskID);

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        HTCustomGetRequest<TaskListResponse> getTaskRequest = new HTCustomGetRequest<>(
                VERSION_NAME,
                requestUrl.toString(),
                headers,
                null,
                mContext,
                TaskListResponse.class,
                new Response.Listener<TaskListResponse>() {
                    @Override
                    public void onResponse(TaskListResponse response) {
                        List<HTTask> taskList = response.getTaskList();
                        // Only the first task is used; a null or empty list, or a null first
                        // entry, counts as failure.
                        if (taskList != null && !taskList.isEmpty() && taskList.get(0) != null) {
                            if (taskStatusCallback != null)
                                taskStatusCallback.onSuccess(false, taskList.get(0));
                        } else {
                            // The locally built VolleyError has no networkResponse, so onError
                            // reports it as a NoResponseException rather than a server error.
                            onError(new VolleyError("Empty response received from server"), taskStatusCallback);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, taskStatusCallback);
                    }
                }
        );

        // Tagged by task ID so the cancelRequests(taskID) at the top of the next refresh of this
        // task can drop it.
        mHTTPClient.addToRequestQueue(getTaskRequest, taskID);

    }

    /**
     * Posts task completion with time and location; the callback learns the task ID and whether
     * the driver is still live.
     */
    public void completeTask(final String taskID, Date time, Location location, final ClientCompleteTaskCallback callback) {
        String url = "https://api.tracking-staging.example/api/v1/tasks/" + taskID + "/completed/";

        TaskCompletionRequest request = new TaskCompletionRequest(location, time);

        Gson gson = HTGson.gson();
        String jsonStr = null;
        if (!TextUtils.isEmpty(gson.toJson(request))) {
            jsonStr = gson.toJson(request);
        }

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        HTCustomPostRequest<HTTask> customRequest = new HTCustomPostRequest<HTTask>(
                VERSION_NAME,
                url,
                headers,
                jsonStr,
                mContext,
                HTTask.class,
                new Response.Listener<HTTask>() {

                    @Override
                    public void onResponse(HTTask response) {
                        HTLog.i(mTag, "Task completed successfully.");
                        if (callback != null) {
                            // Defaults to true when the response or its live flag is missing,
                            // matching endTrip.
                            boolean isDriverActive = true;
                            if (response != null && response.isDriverLive() != null)
                                isDriverActive = response.isDriverLive();
                            // The task ID passed in is echoed back, not one read from the
                            // response.
                            callback.onSuccess(taskID, isDriverActive);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(customRequest, mTag);

    }

    /**
     * Issues a GET to the task's cancel path and handles the reply like refreshTask, but is tagged
     * with mTag, so cancelRequests(taskID) from refreshTask does not affect it.
     */
    public void cancelTask(final String taskID, final ClientTaskStatusCallback callback) {
        String url = "https://api.tracking-staging.example/api/v1/tasks/" + taskID + "/canceled/";

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> headers = batteryState.getBatteryHeader();

        HTCustomGetRequest<TaskListResponse> customRequest = new HTCustomGetRequest<TaskListResponse>(
                VERSION_NAME,
                url,
                headers,
                null,
                mContext,
                TaskListResponse.class,
                new Response.Listener<TaskListResponse>() {

                    @Override
                    public void onResponse(TaskListResponse response) {
                        List<HTTask> taskList = response.getTaskList();
                        if (taskList != null && !taskList.isEmpty() && taskList.get(0) != null) {
                            if (callback != null) callback.onSuccess(false, taskList.get(0));
                        } else {
                            onError(new VolleyError("Empty response received from server"), callback);
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(customRequest, mTag);

    }

    /**
     * params must not be null, since its toString is logged before serialisation.
     */
    public void startShift(HTShiftParams params, final ClientShiftStatusCallback callback) {
        String url = "https://api.tracking-staging.example/api/v1/shifts/";
        HTLog.i(mTag, "Starting Shift with following details: " + params.toString());

        Gson gson = HTGson.gson();
        String jsonStr = null;
        if (!TextUtils.isEmpty(gson.toJson(params))) {
            jsonStr = gson.toJson(params);
        }

        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> batteryHeader = batteryState.getBatteryHeader();
        HTCustomPostRequest<HTShift> customRequest = new HTCustomPostRequest<HTShift>(
                VERSION_NAME,
                url,
                batteryHeader,
                jsonStr,
                mContext,
                HTShift.class,
                new Response.Listener<HTShift>() {
                    @Override
                    public void onResponse(HTShift response) {
                        // Logs response.toString before the callback runs, so a response is
                        // expected here.
                        HTLog.i(mTag, "Shift Response: " + response.toString());
                        if (callback != null) callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );
        mHTTPClient.addToRequestQueue(customRequest, mTag);
    }

    /**
     * Ends a shift using the same location and time body as ending a trip.
     */
    public void endShift(String shiftID, Location location, Date completionTime, final ClientShiftStatusCallback callback) {
        EndTripRequest endTripRequest = new EndTripRequest(location, completionTime);
        Gson gson = HTGson.gson();
        String jsonStr = null;
        if (!TextUtils.isEmpty(gson.toJson(endTripRequest))) {
            jsonStr = gson.toJson(endTripRequest);
        }
        // Logs the literal text null when serialisation produced nothing.
        HTLog.i(mTag, "Ending shift: " + (jsonStr != null ? jsonStr : "null"));
        BatteryState batteryState = new BatteryState(mContext);
        HashMap<String, String> batteryHeader = batteryState.getBatteryHeader();
        String url = "https://api.tracking-staging.example/api/v1/shifts/" + shiftID + "/end/";

        HTCustomPostRequest<HTShift> customRequest = new HTCustomPostRequest<HTShift>(
                VERSION_NAME,
                url,
                batteryHeader,
                jsonStr,
                mContext,
                HTShift.class,
                new Response.Listener<HTShift>() {
                    @Override
                    public void onResponse(HTShift response) {
                        if (callback != null) callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error, callback);
                    }
                }
        );

        mHTTPClient.addToRequestQueue(customRequest, mTag);
    }
}
