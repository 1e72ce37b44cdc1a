package io.dranetec.lib.transmitter.service;

/**
 * Success carries no data; failures arrive through the inherited onError.
 */
abstract class ClientEndAllTripsCallback extends ApiErrorCallback{

    /**
     * Called when the request has succeeded
     */
    public abstract void onSuccess();

}
