/*
 * Declares storage operations on GPSLocation records: adding, deleting selected, all or
 * all-but-one-trip-or-driver, querying by trip or driver, and counting.
 */
package io.dranetec.lib.transmitter.service;

import java.util.List;

interface LocationDataSource {

    void addLocation(GPSLocation locationToAdd);

    void addLocations(List<GPSLocation> locationsToAdd);

    void deleteLocations(List<GPSLocation> locationsToDelete);

    void deleteAllLocations();

    List<GPSLocation> getLocationsForTripID(String tripID);

    List<GPSLocation> getLocationsForDriverID(String driverID);

    void deleteAllLocationsOtherThanTripID(String tripID);

    void deleteAllLocationsOtherThanDriverID(String driverID);

    long getLocationCount();
}
