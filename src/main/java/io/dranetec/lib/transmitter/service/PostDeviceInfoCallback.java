/*
 * Extends ErrorCallback with a success method that takes SDKControls, for device-info posts.
 */
package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.common.controls.SDKControls;
import io.dranetec.lib.transmitter.model.callback.ErrorCallback;

abstract class PostDeviceInfoCallback extends ErrorCallback {

    public abstract void onPostDeviceInfoSuccess(SDKControls sdkControls);

}
