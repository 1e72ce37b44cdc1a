/*
 * Carries the driver id that Gson writes as the start-shift request body.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a start-shift call.
 */
public class HTShiftParams {

  /**
   * Written as "driver_id"; by default Gson leaves a null field out.
   */
  @SerializedName("driver_id")
  private String driverID;

  public HTShiftParams(String driverID) {
    this.driverID = driverID;
  }

  public String getDriverID() {
    return driverID;
  }

  @Override
  public String toString() {
    return "HTShiftParams{" +
        "driverID='" + driverID + '\'' +
        '}';
  }
}
