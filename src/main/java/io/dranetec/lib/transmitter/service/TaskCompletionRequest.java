package io.dranetec.lib.transmitter.service;

import android.location.Location;

import java.util.Date;

/**
 * The body of a task-completed call: the same fields as an end-trip call.
 */
class TaskCompletionRequest extends EndTripRequest {

    public TaskCompletionRequest(Location location, Date completionTime) {
        super(location, completionTime);
    }
}
