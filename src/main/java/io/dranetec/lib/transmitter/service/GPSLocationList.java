/*
 * Wraps a LocationDataSource that stores GPSLocation entries and looks them up by trip ID or by
 * driver ID. Writes and deletes check their input first and otherwise forward it unchanged. A null
 * single location is logged as an error, while null or empty lists and empty IDs return silently.
 * Reads pass their IDs straight through with no check.
 */
package io.dranetec.lib.transmitter.service;

import android.text.TextUtils;

import io.dranetec.lib.common.util.HTLog;

import java.util.List;

class GPSLocationList {
    private static final String TAG = GPSLocationList.class.getSimpleName();

    private LocationDataSource mLocationDataSource;

    public GPSLocationList(LocationDataSource locationDataSource) {
        this.mLocationDataSource = locationDataSource;
    }

    public void addLocation(GPSLocation location) {
        if (location == null) {
            HTLog.e(TAG, "GPSLocation is NULL in addLocation");
            return;
        }
        mLocationDataSource.addLocation(location);
    }

    /**
     * A batch goes to the source in one call rather than as one addLocation call per entry.
     */
    public void addLocations(List<GPSLocation> locations) {
        if (locations == null || locations.isEmpty()) {
            return;
        }
        mLocationDataSource.addLocations(locations);
    }

    @SuppressWarnings("unused")
    public void clearSavedLocations() {
        mLocationDataSource.deleteAllLocations();
    }

    private List<GPSLocation> getSavedLocationsForTripID(String tripID) {
        return mLocationDataSource.getLocationsForTripID(tripID);

    }

    private List<GPSLocation> getSavedLocationsForDriverID(String driverID) {
        return mLocationDataSource.getLocationsForDriverID(driverID);
    }

    public List<GPSLocation> getLocationsListWithTripID(String tripID) {
        return getSavedLocationsForTripID(tripID);
    }

    public List<GPSLocation> getLocationsListWithDriverID(String driverID) {
        return getSavedLocationsForDriverID(driverID);
    }

    public void clearLocations(List<GPSLocation> specificLocations) {
        if (specificLocations == null || specificLocations.isEmpty()) {
            return;
        }
        mLocationDataSource.deleteLocations(specificLocations);
    }

    public long count() {
        return mLocationDataSource.getLocationCount();
    }

    /**
     * Removes every stored location not tied to this trip; an empty trip ID returns without
     * reaching the source.
     */
    public void clearLocationsOtherThanTripID(String tripID) {
        if (TextUtils.isEmpty(tripID)) {
            return;
        }
        mLocationDataSource.deleteAllLocationsOtherThanTripID(tripID);
    }

    /**
     * Same guard as the trip version, keyed by driver ID instead of trip ID.
     */
    public void clearLocationsOtherThanDriverID(String driverID) {
        if (TextUtils.isEmpty(driverID)) {
            return;
        }
        mLocationDataSource.deleteAllLocationsOtherThanDriverID(driverID);
    }

}
