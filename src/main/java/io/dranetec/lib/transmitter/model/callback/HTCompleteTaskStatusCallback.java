package io.dranetec.lib.transmitter.model.callback;

/**
 * Success returns only the task ID, not a task object, and errors go to onError.
 */
public abstract class HTCompleteTaskStatusCallback extends ErrorCallback {

  /**
   * This method is called on success of the Complete Task operation.
   *
   * @param taskID This will call when the task is completed successfully and will return the taskID of the completed task.
   */
  public abstract void onSuccess(String taskID);
}
