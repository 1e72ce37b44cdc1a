package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTTrip;

/**
 * Success reports the ended trip, whether every trip is now completed, and whether a previous trip
 * was active.
 */
abstract class ClientEndTripCallback extends ApiErrorCallback {

    /**
     * Called when the request has succeeded
     *
     * @param isCompletedAll    : If all trips have been marked completed
     * @param draneTecTrip    : DraneTecTrip which has been marked completed
     * @param previousTripActive
     */

    public abstract void onSuccess(boolean isCompletedAll, HTTrip draneTecTrip,
                                   boolean previousTripActive);

}
