package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTTrip;

/**
 * Success reports whether the trip end was queued offline, the ended trip, and whether the driver
 * is still active.
 */
abstract class ClientEndTripCallback extends ApiErrorCallback {

    /**
     * Called when the request has succeeded
     *
     * @param isOffline    : If the trip end was queued to be sent later
     * @param draneTecTrip    : DraneTecTrip which has been marked completed
     * @param isDriverActive
     */

    public abstract void onSuccess(boolean isOffline, HTTrip draneTecTrip,
                                   boolean isDriverActive);

}
