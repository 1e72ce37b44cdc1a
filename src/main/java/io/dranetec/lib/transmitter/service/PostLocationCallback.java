package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

/**
 * Callback invoked when posting locations succeeds or fails.
 */
abstract class PostLocationCallback extends ErrorCallback {
    /**
     * Called when posting locations succeeds. Failures arrive through the inherited onError.
     */
    public abstract void onPostLocationSuccess();
}
