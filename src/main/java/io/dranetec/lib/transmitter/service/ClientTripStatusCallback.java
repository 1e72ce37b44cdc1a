package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTTrip;

/**
 * The flag tells whether the call was queued offline, in which case trip is null.
 */
abstract class ClientTripStatusCallback extends ApiErrorCallback{

    /**
     * Called when trip status updated
     *
     * @param isOffline : true if the call was queued to be sent later
     * @param trip      : the trip
     */
    public abstract void onSuccess(boolean isOffline, HTTrip trip);
}
