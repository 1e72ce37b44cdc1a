package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTShift;

/**
 * Success delivers the resulting HTShift, and failures arrive as an Exception via onError.
 */
public abstract class HTShiftStatusCallback extends ErrorCallback {

  /**
   * On success of the Shift operation, this function will be called with the new Shift Object.
   *
   * @param shift Shift Object.
   */
  public abstract void onSuccess(HTShift shift);
}
