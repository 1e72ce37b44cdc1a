package io.dranetec.lib.transmitter.service;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTTask;

import java.util.List;

/**
 * The reply of tasks/expanded and tasks/{id}/canceled: a "results" array of tasks.
 */
class TaskListResponse {

    @SerializedName("results")
    private List<HTTask> results;

    /**
     * Null when the reply has no "results" member.
     */
    public List<HTTask> getTaskList() {
        return results;
    }
}
