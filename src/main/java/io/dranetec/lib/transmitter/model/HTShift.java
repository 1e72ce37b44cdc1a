/*
 * Gson model of a shift, holding its id and driver id as mapped from the server's JSON member
 * names.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

/**
 * A shift as the server returns it.
 */
public class HTShift {

  @SerializedName("id")
  private String id;

  /**
   * Mapped from the JSON member "driver_id", and null when the reply lacks it.
   */
  @SerializedName("driver_id")
  private String driverID;

  public String getId() {
    return id;
  }

  public String getDriverID() {
    return driverID;
  }

  @Override
  public String toString() {
    return "HTShift{" +
        "id='" + id + '\'' +
        ", driverID='" + driverID + '\'' +
        '}';
  }
}
