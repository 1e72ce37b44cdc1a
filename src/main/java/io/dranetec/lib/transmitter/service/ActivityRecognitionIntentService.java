/*
 * Turns each activity-recognition result delivered to this intent service into one local broadcast
 * carrying a readable activity name and its confidence. Intents without a result produce no
 * broadcast, and any activity type outside the seven named cases is sent as "unknown".
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives Play services' activity updates and broadcasts the most probable activity to
 * HTLocationService, which adds it to the next stored fix.
 */
public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        // IntentService needs a name for its worker thread; the simple class name is used.
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent that carries no recognition result is dropped here, so no broadcast with
        // empty extras is ever sent.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();

        // The receiver must match this action string and the "activity" and "activityConfidence"
        // keys exactly; renaming one side breaks the link.
        Intent activityIntent = new Intent("io.dranetec.lib:ActivityRecognized");
        activityIntent.putExtra("activity", getActivityName(activity.getType()));
        activityIntent.putExtra("activityConfidence", activity.getConfidence());
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityIntent);
    }

    /**
     * Maps a DetectedActivity type to a lower-case name, e.g. DetectedActivity.WALKING gives
     * "walking"; any other type, such as UNKNOWN, gives "unknown".
     */
    private static String getActivityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            default:
                return "unknown";
        }
    }
}
