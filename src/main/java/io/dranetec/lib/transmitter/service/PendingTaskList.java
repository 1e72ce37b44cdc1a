/*
 * Persists queued task completions through PendingList under a key of their own. Adding the same
 * task twice stores two entries, and each remove call drops only the first entry whose JSON
 * matches.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Task completions queued for retry.
 */
class PendingTaskList extends PendingList<PendingTask> {

    public PendingTaskList(Context context) {
        // The TypeToken fixes the element type so that Gson's parse produces PendingTask
        // instances.
        super(context, "io.dranetec.lib:SharedPreferencePendingTasks", new TypeToken<ArrayList<PendingTask>>() {
        });
    }

    public ArrayList<PendingTask> getTasks() {
        return getItems();
    }

    public boolean hasPendingTasks() {
        return hasItems();
    }

    public void addPendingTask(PendingTask item) {
        addItem(item);
    }

    public void removePendingTask(PendingTask item) {
        removeItem(item);
    }

    /**
     * For [null, true] this is false until every callback has set a result.
     */
    public static boolean haveAllTasksCompleted(List<PendingTask> items) {
        return haveAllResults(items);
    }

    public static boolean haveAllTasksCompletedSuccessfully(List<PendingTask> items) {
        return haveAllSucceeded(items);
    }
}
