/*
 * Stores the queued trip ends through PendingList under their own preference key, in the
 * preferences file the other pending lists share. Each call reads the stored JSON afresh, so items
 * from a get call are copies, and removing one depends on its JSON matching a stored item exactly.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Trip ends queued for retry.
 */
class PendingCompleteTripList extends PendingList<PendingCompleteTrip> {

    public PendingCompleteTripList(Context context) {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson rebuilds
        // PendingCompleteTrip objects rather than maps.
        super(context, "io.dranetec.lib:SharedPreferencePendingCompleteTrips", new TypeToken<ArrayList<PendingCompleteTrip>>() {
        });
    }

    public ArrayList<PendingCompleteTrip> getPendingCompleteTrips() {
        return getItems();
    }

    public boolean hasPendingCompleteTrips() {
        return hasItems();
    }

    public void addPendingCompleteTrip(PendingCompleteTrip item) {
        addItem(item);
    }

    public void removePendingCompleteTrip(PendingCompleteTrip item) {
        removeItem(item);
    }

    /**
     * Returns true for an empty list; for the results [true, false] it returns true, while the
     * next method returns false.
     */
    public static boolean haveAllTripsCompleted(List<PendingCompleteTrip> items) {
        return haveAllResults(items);
    }

    public static boolean haveAllTripsCompletedSuccessfully(List<PendingCompleteTrip> items) {
        return haveAllSucceeded(items);
    }
}
