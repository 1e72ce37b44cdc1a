/*
 * Persists queued trip starts through PendingList under a key of their own. Outcomes set by
 * setStarted are never saved, so checks such as haveAllTripsStarted only make sense on the very
 * list objects the callbacks updated.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Trip starts queued for retry.
 */
class PendingStartTripList extends PendingList<PendingStartTrip> {

    public PendingStartTripList(Context context) {
        // The key must differ from the other pending lists, because all of them write to one
        // preferences file.
        super(context, "io.dranetec.lib:SharedPreferencePendingStartTrips", new TypeToken<ArrayList<PendingStartTrip>>() {
        });
    }

    public ArrayList<PendingStartTrip> getPendingStartTrips() {
        return getItems();
    }

    public boolean hasPendingStartTrips() {
        return hasItems();
    }

    public void addPendingStartTrip(PendingStartTrip item) {
        addItem(item);
    }

    public void removePendingStartTrip(PendingStartTrip item) {
        removeItem(item);
    }

    /**
     * Counts a false result as finished; an empty list yields true.
     */
    public static boolean haveAllTripsStarted(List<PendingStartTrip> items) {
        return haveAllResults(items);
    }

    /**
     * Needs Boolean.TRUE on every item, so a null or false result makes it false.
     */
    public static boolean haveAllTripsStartedSuccessfully(List<PendingStartTrip> items) {
        return haveAllSucceeded(items);
    }
}
