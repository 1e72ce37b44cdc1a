/*
 * Holds at most one pending completed trip in the app's private shared preferences file, as Gson
 * JSON under a single key. setPendingEndTrip overwrites any earlier entry, getPendingEndTrip reads
 * it back or returns null, and clearPendingEndTrip removes it. Writes use apply, so they reach
 * memory at once and disk in the background.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

class PendingTripManager {

    private static final String PENDING_END_TRIP_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferencePendingEndTrip";

    private Context mContext;

    public PendingTripManager(Context context) {
        mContext = context;
    }

    public void setPendingEndTrip(PendingCompleteTrip pendingCompleteTrip) {
        if (pendingCompleteTrip == null) {
            return;
        }
        SharedPreferences.Editor editor = getEditor();
        Gson gson = new Gson();
        String serializedTrip = gson.toJson(pendingCompleteTrip);
        editor.putString(PENDING_END_TRIP_PREFERENCE_KEY, serializedTrip);
        editor.apply();
    }

    public PendingCompleteTrip getPendingEndTrip() {
        SharedPreferences preferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        String serializedTrip = preferences.getString(PENDING_END_TRIP_PREFERENCE_KEY, null);
        if (serializedTrip == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(serializedTrip, PendingCompleteTrip.class);
    }

    public void clearPendingEndTrip() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(PENDING_END_TRIP_PREFERENCE_KEY);
        editor.apply();
    }

    private SharedPreferences.Editor getEditor() {
        SharedPreferences preferences = mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
        return preferences.edit();
    }

    /**
     * Clears the stored trip only when it has a trip ID that differs from tripID, ignoring case; a
     * stored trip with a null ID, or no stored trip, is left alone.
     */
    public void clearPendingTripOtherThanID(String tripID) {
        if (tripID == null) {
            return;
        }
        PendingCompleteTrip pendingCompleteTrip = getPendingEndTrip();
        if (pendingCompleteTrip == null) {
            return;
        }
        if (pendingCompleteTrip.getTripID() != null && !pendingCompleteTrip.getTripID().equalsIgnoreCase(tripID)) {
            clearPendingEndTrip();
        }
    }
}
