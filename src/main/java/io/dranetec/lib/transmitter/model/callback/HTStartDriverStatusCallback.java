package io.dranetec.lib.transmitter.model.callback;

/**
 * Success has no payload, so any failure is reported only through onError.
 */
public abstract class HTStartDriverStatusCallback extends ErrorCallback {

  /**
   * On success of this operation, this function will be called.
   */
  public abstract void onSuccess();
}
