package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.common.model.HTTask;

/**
 * The boolean tells a resumed task from a newly created one, and the same HTTask type covers both.
 */
public abstract class HTTaskStatusCallback extends ErrorCallback {

  /**
   * This method is called on success of the task creation operation.
   *
   * @param resumed        This is to know if the current Task was resumed or a new task is
   *                       created.
   */
  public abstract void onSuccess(boolean resumed, HTTask task);
}
