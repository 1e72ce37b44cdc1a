package io.dranetec.lib.transmitter.model.callback;

import io.dranetec.lib.transmitter.model.HTTrip;

/**
 * The merged flag comes first, and an HTTrip is passed whether or not the tasks were merged.
 */
public abstract class HTTripStatusCallback extends ErrorCallback {

  /**
   * This method is called on success of the trip operation.
   *
   * @param merged This is to know if the current tasks were merged with another Trip.
   */
  public abstract void onSuccess(boolean merged, HTTrip trip);
}
