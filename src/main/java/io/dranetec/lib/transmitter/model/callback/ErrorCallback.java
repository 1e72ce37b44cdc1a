package io.dranetec.lib.transmitter.model.callback;

/**
 * Shared failure path. The subclasses below each add their own onSuccess.
 */
public abstract class ErrorCallback {

  /**
   * Callback method to return error.
   *
   * @param error error that occurs during callback.
   */
  public abstract void onError(Exception error);

}
