/*
 * Callback pairing a success that carries SDKControls with ErrorCallback's error path.
 */
package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

abstract class SDKControlsCallback extends ErrorCallback {
    public abstract void onSuccess(SDKControls sdkControls);
}
