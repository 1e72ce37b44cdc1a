package io.dranetec.lib.transmitter.model.callback;

/**
 * onSuccess carries no data, and failures arrive through the inherited onError(Exception).
 */
public abstract class HTEndAllTripsCallback extends ErrorCallback {

  /**
   * This method is called on success of the Complete All Trips operation.
   */
  public abstract void onSuccess();
}
