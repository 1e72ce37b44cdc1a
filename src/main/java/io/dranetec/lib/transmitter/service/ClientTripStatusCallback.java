package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTTrip;

/**
 * The flag tells whether an active trip exists; liveTrip carries that trip.
 */
abstract class ClientTripStatusCallback extends ApiErrorCallback{

    /**
     * Called when trip status updated
     *
     * @param isLiveTripAvailable : true if active trip is available
     * @param liveTrip            : active trip
     */
    public abstract void onSuccess(boolean isLiveTripAvailable, HTTrip liveTrip);
}
