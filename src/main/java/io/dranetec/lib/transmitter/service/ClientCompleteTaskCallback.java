package io.dranetec.lib.transmitter.service;

/**
 * Result of completing a task: the trip ID and whether an earlier trip was still active.
 */
abstract class ClientCompleteTaskCallback extends ApiErrorCallback {

    /**
     * Called when the request has succeeded
     *
     * @param tripID
     * @param previousTripActive
     */
    public abstract void onSuccess(String tripID, boolean previousTripActive);

}
