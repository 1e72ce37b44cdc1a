/*
 * Routes each request by its client type: HTTP requests go to an HTHttpClient queue as custom GET
 * or POST requests, and MQTT requests go through one static Paho async client. Over MQTT a GET
 * becomes a subscription kept by topic and a POST becomes a publish. Posts made while no usable
 * connection exists wait in sPendingPosts, and the kept topics are subscribed again after each
 * completed connect. The static state is guarded by the class lock, which every Paho callback
 * takes before changing it. When the wanted will differs from the one the connection was opened
 * with, the client disconnects and connects again before it releases the waiting posts.
 */
package io.dranetec.lib.common.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import io.dranetec.lib.common.model.BatteryState;
import io.dranetec.lib.common.model.DeviceID;
import io.dranetec.lib.common.util.HTLog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Sends HTNetworkRequests over HTTP (through HTHttpClient) or MQTT. The MQTT state is static: the
 * device has one client, one connection and one set of subscriptions, whichever instance is
 * used. Listener and callback calls are delivered on the main looper.
 */
public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Action of the local broadcast sent whenever Paho reports a lost connection; receivers must
     * register with LocalBroadcastManager to get it.
     */
    public static final String MQTT_CONNECTION_LOST_INTENT = "io.dranetec.lib:MQTTConnectionLost";

    /**
     * When this system property is set, its value replaces DEFAULT_MQTT_URL as the broker URI; it
     * is read once, when the client is created.
     */
    private static final String MQTT_URL_PROPERTY = "io.dranetec.lib.mqtt_url";
    private static final String DEFAULT_MQTT_URL = "tcp://mqtt.tracking-staging.example:1883";
    /**
     * Paho's default of 10 unacknowledged publishes is too few for a backlog of location batches.
     */
    private static final int MQTT_MAX_INFLIGHT = 100;

    /**
     * Created by the first MQTT request and never reassigned afterwards, so the broker URI and
     * client id stay fixed for the process.
     */
    private static MqttAsyncClient sClient;
    /**
     * The application context, so the static field keeps no Activity or Service alive.
     */
    private static Context sContext;
    /** True from a connect (or a reconnect for a new will) until it succeeded or failed. */
    private static boolean sConnecting;
    private static MQTTLastWillTestament sLastWill;
    /**
     * The will the current or last attempted connection was opened with; a reconnect is needed
     * when it differs from sLastWill.
     */
    private static MQTTLastWillTestament sConnectedWill;
    /** Topic to its get request; all are subscribed again after every (re)connect. */
    private static final Map<String, HTGetNetworkRequest<?>> sSubscriptions = new HashMap<>();
    /**
     * Topics acknowledged since the last completed connect.
     */
    private static final Set<String> sSubscribed = new HashSet<>();
    /** Posts waiting for the connection. */
    private static final List<HTPostNetworkRequest<?>> sPendingPosts = new ArrayList<>();

    private HTHttpClient mHttpClient;

    public NetworkManager(Context context) {
        mHttpClient = new HTHttpClient(context);
    }

    public void execute(Context context, HTNetworkRequest request) {
        // The client type is checked first, so an MQTT GET becomes a subscription rather than an
        // HTTP call; any other non-MQTT request is cast to a POST.
        if (request.getNetworkClient() == HTNetworkRequest.HTNetworkClient.HT_NETWORK_CLIENT_MQTT) {
            executeMQTT(context, request);
        } else if (request instanceof HTGetNetworkRequest) {
            executeHTTPGet(context, (HTGetNetworkRequest<?>) request);
        } else {
            executeHTTPPost(context, (HTPostNetworkRequest<?>) request);
        }
    }

    /**
     * Used from the next connect on. A connected client holding another will reconnects, so the
     * broker holds the new one.
     */
    public void setLastWillTestament(MQTTLastWillTestament lastWillTestament) {
        synchronized (NetworkManager.class) {
            sLastWill = lastWillTestament;
            // While a connect is under way, connectComplete compares the wills.
            if (sClient != null && sClient.isConnected() && !sConnecting
                    && !sameWill(sLastWill, sConnectedWill)) {
                // Example: connected with will A and now given will B on another topic; sameWill
                // is false, so the client disconnects and reconnects with B while posts wait.
                reconnectForLastWill();
            }
        }
    }

    /**
     * True while connected and the subscription to topic has succeeded.
     */
    public boolean isSubscribed(String topic) {
        synchronized (NetworkManager.class) {
            // The connection is checked as well, because sSubscribed is cleared only at the next
            // connect, not when the connection drops.
            return sClient != null && sClient.isConnected() && sSubscribed.contains(topic);
        }
    }

    /************************************ HTTP **********************************************/

    private <T> void executeHTTPGet(Context context, final HTGetNetworkRequest<T> request) {
        // The battery header is read anew for every request, and a GET sends a null body.
        mHttpClient.addToRequestQueue(new HTCustomGetRequest<>(request.getVersionName(), request.getUrl(),
                new BatteryState(context).getBatteryHeader(), null, context, request.getResponseType(),
                response -> {
                    // With no listener the response is dropped; onHTTPError does the same for
                    // errors.
                    if (request.getListener() != null) request.getListener().onResponse(response);
                },
                error -> onHTTPError(request.getErrorListener(), error)), request.getTag());
    }

    private <T> void executeHTTPPost(Context context, final HTPostNetworkRequest<T> request) {
        mHttpClient.addToRequestQueue(new HTCustomPostRequest<>(request.getVersionName(), request.getUrl(),
                new BatteryState(context).getBatteryHeader(), request.getData().toString(), context,
                request.getResponseType(),
                response -> {
                    if (request.getListener() != null) request.getListener().onResponse(response);
                },
                error -> onHTTPError(request.getErrorListener(), error)), request.getTag());
    }

    private static void onHTTPError(HTNetworkResponse.ErrorListener errorListener, VolleyError error) {
        // The VolleyError is passed as both arguments, while MQTT errors pass null as the first.
        if (errorListener != null) errorListener.onErrorResponse(error, error);
    }

    /************************************ MQTT **********************************************/

    private static void executeMQTT(Context context, HTNetworkRequest request) {
        synchronized (NetworkManager.class) {
            if (sClient == null) {
                try {
                    // Only this request is told of a creation failure; sClient stays null, so the
                    // next MQTT request tries again.
                    createClient(context);
                } catch (MqttException e) {
                    onMQTTError(request, e);
                    return;
                }
            }
            // During reconnectForLastWill the client can still report connected before the
            // disconnect ends, so sConnecting makes requests wait.
            boolean connected = sClient.isConnected() && !sConnecting;
            if (request instanceof HTGetNetworkRequest) {
                HTGetNetworkRequest<?> getRequest = (HTGetNetworkRequest<?>) request;
                // A second GET on the same topic replaces the first, so only the latest request's
                // callbacks get messages.
                sSubscriptions.put(getRequest.getUrl(), getRequest);
                // If the client is not connected yet, onConnected subscribes the topic once the
                // connection completes.
                if (connected) subscribe(getRequest);
            } else if (connected) {
                publish((HTPostNetworkRequest<?>) request);
            } else {
                sPendingPosts.add((HTPostNetworkRequest<?>) request);
            }
            // A connect starts only when none is under way; if Paho answers that a connect is in
            // progress or the client is already connected, onConnectFailed leaves the posts
            // waiting.
            if (!sClient.isConnected() && !sConnecting) {
                sConnecting = true;
                doConnect();
            }
        }
    }

    private static void createClient(Context context) throws MqttException {
        sContext = context.getApplicationContext();
        // Under MQTT a new connection with the same client id makes the broker drop the older one;
        // MemoryPersistence keeps in-flight QoS 1 state only in memory.
        sClient = new MqttAsyncClient(System.getProperty(MQTT_URL_PROPERTY, DEFAULT_MQTT_URL),
                DeviceID.getDeviceId(context), new MemoryPersistence());
        sClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                HTLog.i(TAG, "MQTT connected to " + serverURI + (reconnect ? " (reconnect)" : ""));
                synchronized (NetworkManager.class) {
                    // The will may have changed while connecting, or an automatic reconnect may
                    // have reused options carrying an older will; either way the broker holds
                    // sConnectedWill.
                    if (!sameWill(sLastWill, sConnectedWill)) {
                        // Paho refuses to disconnect from its own callback thread.
                        sConnecting = true;
                        // sConnecting stays true, so requests keep waiting; the lock is taken
                        // inside the thread because reconnectForLastWill expects its caller to
                        // hold it.
                        new Thread(() -> {
                            synchronized (NetworkManager.class) {
                                reconnectForLastWill();
                            }
                        }).start();
                        return;
                    }
                    // Only a connection whose will matches clears sConnecting and releases the
                    // waiting work.
                    sConnecting = false;
                    onConnected();
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                HTLog.w(TAG, "MQTT connection lost: " + cause);
                // Paho's automatic reconnect follows, and connectComplete runs again once it
                // succeeds.
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(MQTT_CONNECTION_LOST_INTENT));
            }

            @Override
            public void messageArrived(final String topic, MqttMessage message) {
                final HTGetNetworkRequest<?> request;
                synchronized (NetworkManager.class) {
                    request = sSubscriptions.get(topic);
                }
                // Messages on an unknown topic, or for a request without a callback, are dropped.
                if (request == null || request.getMessageArrivedCallback() == null) return;
                // The payload is decoded on the Paho thread; only the callback moves to the main
                // looper, where any exception it throws is caught and logged.
                final String payload = new String(message.getPayload(), UTF_8);
                onMainLooper(() -> {
                    try {
                        request.getMessageArrivedCallback().onMessageArrived(topic, payload);
                    } catch (Exception e) {
                        HTLog.e(TAG, "Exception occurred while onMessageArrived for " + topic, e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Each publish reports its delivery through its own action listener.
            }
        });
    }

    /**
     * Connects with the current last will; the caller holds the lock and has set sConnecting.
     * Paho reconnects by itself after a lost connection, with the same options.
     */
    private static void doConnect() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // A clean session makes the broker forget the subscriptions at every connect, which is why
        // onConnected subscribes every kept topic again.
        options.setCleanSession(true);
        // Example: after 100 unacknowledged QoS 1 publishes, Paho refuses the 101st, and publish
        // reports that refusal through onMQTTError.
        options.setMaxInflight(MQTT_MAX_INFLIGHT);
        if (sLastWill != null) {
            options.setWill(sLastWill.getTopic(), sLastWill.getData().toString().getBytes(UTF_8),
                    sLastWill.getQos(), sLastWill.isRetained());
        }
        // Set before the attempt, so connectComplete checks the will this connection actually
        // carries, even if setLastWillTestament runs in the meantime.
        sConnectedWill = sLastWill;
        try {
            sClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // connectComplete subscribes and sends the waiting posts.
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    onConnectFailed(exception);
                }
            });
        } catch (MqttException e) {
            // The caller holds the lock here; Java monitors are reentrant, so the synchronized
            // block in onConnectFailed does not block.
            onConnectFailed(e);
        }
    }

    /**
     * Disconnects cleanly (the broker drops the old will unsent) and connects with sLastWill;
     * posts wait meanwhile. If the disconnect fails, the old connection and will stay in use.
     * The caller holds the lock.
     */
    private static void reconnectForLastWill() {
        // Set again because setLastWillTestament calls this without having set it.
        sConnecting = true;
        try {
            sClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    synchronized (NetworkManager.class) {
                        // connectComplete of the new connection compares the wills again and
                        // releases the posts when they match.
                        doConnect();
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    HTLog.e(TAG, "MQTT disconnect for a new last will failed: " + exception);
                    synchronized (NetworkManager.class) {
                        // The old connection stays, so the waiting posts go out over it with the
                        // old will still registered.
                        sConnecting = false;
                        publishPendingPosts();
                    }
                }
            });
        } catch (MqttException e) {
            HTLog.e(TAG, "MQTT disconnect for a new last will failed: " + e);
            sConnecting = false;
            publishPendingPosts();
        }
    }

    /**
     * The waiting posts fail, except while Paho's own reconnect is under way or already done:
     * its connectComplete sends them.
     */
    private static void onConnectFailed(Throwable exception) {
        List<HTPostNetworkRequest<?>> failedPosts;
        synchronized (NetworkManager.class) {
            // Cleared first, so the next MQTT request can start a connect.
            sConnecting = false;
            if (exception instanceof MqttException
                    && (((MqttException) exception).getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS
                    || ((MqttException) exception).getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED)) {
                return;
            }
            // Copied under the lock and failed outside it, so error reporting does not hold the
            // class lock.
            failedPosts = new ArrayList<>(sPendingPosts);
            sPendingPosts.clear();
        }
        HTLog.e(TAG, "MQTT connect failed: " + exception);
        for (HTPostNetworkRequest<?> post : failedPosts) onMQTTError(post, exception);
    }

    /**
     * Subscribes every kept topic again and sends the waiting posts; the caller holds the lock.
     */
    private static void onConnected() {
        // Cleared because the clean session dropped every earlier subscription; topics return to
        // the set as each new subscribe is acknowledged.
        sSubscribed.clear();
        for (HTGetNetworkRequest<?> request : sSubscriptions.values()) subscribe(request);
        publishPendingPosts();
    }

    private static void publishPendingPosts() {
        List<HTPostNetworkRequest<?>> posts = new ArrayList<>(sPendingPosts);
        sPendingPosts.clear();
        for (HTPostNetworkRequest<?> post : posts) publish(post);
    }

    private static void subscribe(final HTGetNetworkRequest<?> request) {
        final String topic = request.getUrl();
        try {
            // QoS 1 delivers each message at least once, so a callback may see duplicates.
            sClient.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    synchronized (NetworkManager.class) {
                        // Taken under the lock because isSubscribed and onConnected use the set
                        // from other threads.
                        sSubscribed.add(topic);
                    }
                    final MQTTSubscriptionSuccessCallback callback = request.getSubscriptionSuccessCallback();
                    if (callback != null) onMainLooper(() -> callback.onMQTTSubscriptionSuccess(topic));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    // A topic whose subscribe fails stays in sSubscriptions and is subscribed
                    // again at the next connect.
                    onMQTTError(request, exception);
                }
            });
        } catch (MqttException e) {
            onMQTTError(request, e);
        }
    }

    /**
     * Publishes data.toString() at QoS 1; the listener gets null once the broker has it.
     */
    private static void publish(final HTPostNetworkRequest<?> request) {
        MqttMessage message = new MqttMessage(request.getData().toString().getBytes(UTF_8));
        message.setQos(1);
        // Not retained, so a later subscriber does not receive the last post.
        message.setRetained(false);
        try {
            sClient.publish(request.getUrl(), message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    final HTNetworkResponse.Listener<?> listener = request.getListener();
                    // For QoS 1, success means the broker acknowledged the message; the listener
                    // gets null because there is no response body.
                    if (listener != null) onMainLooper(() -> listener.onResponse(null));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    onMQTTError(request, exception);
                }
            });
        } catch (MqttException e) {
            onMQTTError(request, e);
        }
    }

    private static void onMQTTError(HTNetworkRequest request, Throwable exception) {
        HTLog.e(TAG, "MQTT request on " + request.getUrl() + " failed: " + exception);
        final HTNetworkResponse.ErrorListener errorListener = request.getErrorListener();
        if (errorListener == null) return;
        // Paho can report any Throwable; one that is not an Exception is wrapped, so the listener
        // always gets an Exception.
        final Exception e = exception instanceof Exception ? (Exception) exception : new Exception(exception);
        onMainLooper(() -> errorListener.onErrorResponse(null, e));
    }

    private static boolean sameWill(MQTTLastWillTestament a, MQTTLastWillTestament b) {
        // Two nulls count as the same and one null does not, so with no will set and none
        // connected no reconnect happens.
        if (a == null || b == null) return a == b;
        // versionName is not compared: wills that differ only in it count as the same and cause no
        // reconnect.
        return a.getTopic().equals(b.getTopic()) && a.getData().toString().equals(b.getData().toString())
                && a.getQos() == b.getQos() && a.isRetained() == b.isRetained();
    }

    private static void onMainLooper(Runnable runnable) {
        // The callback runs later on the main thread, in the order posted, not on the Paho or
        // calling thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
