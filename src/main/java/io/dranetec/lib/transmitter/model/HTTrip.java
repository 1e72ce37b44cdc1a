/*
 * Gson model of a trip, holding its id, driver id, task ids and whether the driver is live, as
 * read from the server's JSON.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A trip as the server returns it.
 */
public class HTTrip {

  @SerializedName("id")
  private String id;

  @SerializedName("driver_id")
  private String driverID;

  /**
   * Null rather than empty when the reply has no "task_ids"; the getter returns this same list, so
   * changing it changes the trip.
   */
  @SerializedName("task_ids")
  private ArrayList<String> taskIDs;

  /**
   * Null when the reply has no "is_driver_live" member.
   */
  @SerializedName("is_driver_live")
  private Boolean isDriverLive;

  public String getId() {
    return id;
  }

  public String getDriverID() {
    return driverID;
  }

  public ArrayList<String> getTaskIDs() {
    return taskIDs;
  }

  /**
   * Boxed, so callers must check for null before unboxing.
   */
  public Boolean getIsDriverLive() {
    return isDriverLive;
  }

  @Override
  public String toString() {
    return "HTTrip{" +
        "id='" + id + '\'' +
        ", driverID='" + driverID + '\'' +
        ", taskIDs=" + taskIDs +
        ", isDriverLive=" + isDriverLive +
        '}';
  }
}
