package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.common.model.HTTask;

/**
 * Success carries the cancelled task, and failures arrive through the inherited onError.
 */
public abstract class HTCancelTaskStatusCallback extends ErrorCallback {

  /**
   * This method is called on success of the task cancellation operation.
   *
   * @param task            This object will be passed back if the task cancellation is successful.
   */
  public abstract void onSuccess(HTTask task);
}
