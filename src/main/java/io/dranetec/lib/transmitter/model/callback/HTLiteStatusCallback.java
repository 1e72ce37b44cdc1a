package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTLite;

/**
 * Success delivers an HTLite, and failures go to the inherited onError(Exception).
 */
public abstract class HTLiteStatusCallback extends ErrorCallback {

  /**
   * This method is called on success of the task creation operation.
   *
   * @param htLiteObject HTLiteObject holds information like TaskID and DriverID.
   */
  public abstract void onSuccess(HTLite htLiteObject);
}
