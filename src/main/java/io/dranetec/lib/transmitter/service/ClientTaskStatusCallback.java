package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.common.model.HTTask;

/**
 * The flag tells whether an active task exists; liveTask carries that task.
 */
abstract class ClientTaskStatusCallback extends ApiErrorCallback {

    /**
     * Called when status of task has been received
     *
     * @param isLiveTaskAvailable : true if active task is available
     * @param liveTask            : active task
     */
    public abstract void onSuccess(boolean isLiveTaskAvailable, HTTask liveTask);

}
