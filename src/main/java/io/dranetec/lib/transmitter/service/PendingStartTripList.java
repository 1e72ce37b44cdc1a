package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Trip starts queued for retry, stored as a JSON array (plain Gson) under one preference key so
 * they outlive the process. Each call reads the stored JSON afresh.
 */
class PendingStartTripList {

    private static final String PENDING_START_TRIPS_PREFERENCE_KEY = "io.dranetec.lib:SharedPreferencePendingStartTrips";

    private static final Type type = new TypeToken<ArrayList<PendingStartTrip>>() {
    }.getType();

    private Context mContext;

    private static final Gson gson = new Gson();

    public PendingStartTripList(Context context) {
        mContext = context;
    }

    /**
     * Returns an empty list when nothing is stored.
     */
    public ArrayList<PendingStartTrip> getPendingStartTrips() {
        String json = getPreferences().getString(PENDING_START_TRIPS_PREFERENCE_KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, type);
    }

    public boolean hasPendingStartTrips() {
        return !getPendingStartTrips().isEmpty();
    }

    /**
     * Appends the item, even when an equal one is already stored.
     */
    public void addPendingStartTrip(PendingStartTrip item) {
        ArrayList<PendingStartTrip> items = getPendingStartTrips();
        items.add(item);
        save(items);
    }

    /**
     * Removes the first stored item whose JSON equals the given item's, so a copy read earlier
     * finds its stored twin.
     */
    public void removePendingStartTrip(PendingStartTrip item) {
        ArrayList<PendingStartTrip> items = getPendingStartTrips();
        String itemJson = gson.toJson(item);
        for (int i = 0; i < items.size(); i++) {
            if (gson.toJson(items.get(i)).equals(itemJson)) {
                items.remove(i);
                save(items);
                return;
            }
        }
    }

    /**
     * True once every item has a result flag set, whether true or false.
     */
    public static boolean haveAllTripsStarted(List<PendingStartTrip> items) {
        for (PendingStartTrip item : items) {
            if (item.isStarted() == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean haveAllTripsStartedSuccessfully(List<PendingStartTrip> items) {
        for (PendingStartTrip item : items) {
            if (!Boolean.TRUE.equals(item.isStarted())) {
                return false;
            }
        }
        return true;
    }

    private void save(ArrayList<PendingStartTrip> items) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (items.isEmpty()) {
            editor.remove(PENDING_START_TRIPS_PREFERENCE_KEY);
        } else {
            editor.putString(PENDING_START_TRIPS_PREFERENCE_KEY, gson.toJson(items));
        }
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }
}
