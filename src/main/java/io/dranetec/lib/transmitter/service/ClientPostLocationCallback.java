package io.dranetec.lib.transmitter.service;

/**
 * Signals a finished location post; failures come through the inherited onError.
 */
abstract class ClientPostLocationCallback extends ApiErrorCallback {

    /**
     * Called when driver's location info has been successfully posted
     */
    public abstract void onPostLocationSuccess();

}
