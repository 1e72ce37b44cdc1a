package io.dranetec.lib.transmitter.model.callback;

import java.util.List;
import java.util.Map;

/**
 * This class does not extend ErrorCallback. Failures come back per task ID in a map, so a caller
 * can handle each task's error separately.
 */
public abstract class HTCompleteAllTasksStatusCallback {

  /**
   * This method is called on success of the complete all tasks operation.
   *
   * @param taskIDList List of taskIDs which got completed successfully.
   */
  public abstract void onSuccess(List<String> taskIDList);

  /**
   * This method is called when ANY/ALL of taskIDs given in input parameter are not completed successfully.
   *
   * @param failedTaskIDMap Map object containing key as taskID and value as exception occurred.
   */
  public abstract void onError(Map<String, Exception> failedTaskIDMap);
}
