package io.dranetec.lib.transmitter.service;

/**
 * Result of completing a task: its ID and whether the driver is still active.
 */
abstract class ClientCompleteTaskCallback extends ApiErrorCallback {

    /**
     * Called when the request has succeeded
     *
     * @param taskID
     * @param isDriverActive
     */
    public abstract void onSuccess(String taskID, boolean isDriverActive);

}
