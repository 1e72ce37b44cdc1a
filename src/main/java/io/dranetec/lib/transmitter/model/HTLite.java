/*
 * A data holder for one result: task id, driver id, ETA and tracking URL. Gson maps each field to
 * the snake_case JSON key in its annotation. Plain getters and setters expose every field, and
 * toString joins them into one line.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HTLite {

  @SerializedName("task_id")
  private String taskID;

  @SerializedName("driver_id")
  private String driverID;

  /**
   * The JSON key is lowercase eta while the field is named ETA. The annotation, not the field
   * name, fixes the key, so renaming the field keeps the wire format.
   */
  @SerializedName("eta")
  private Date ETA;

  @SerializedName("tracking_url")
  private String trackingURL;


  public String getTaskID() {
    return taskID;
  }

  public void setTaskID(String taskID) {
    this.taskID = taskID;
  }

  public String getDriverID() {
    return driverID;
  }

  public void setDriverID(String driverID) {
    this.driverID = driverID;
  }

  public String getTrackingURL() {
    return trackingURL;
  }

  public void setTrackingURL(String trackingURL) {
    this.trackingURL = trackingURL;
  }

  public Date getETA() {
    return ETA;
  }

  public void setETA(Date ETA) {
    this.ETA = ETA;
  }

  @Override
  public String toString() {
    // A null field prints as the text null inside the quotes, e.g. taskID='null'.
    return "HTLite{" +
        "taskID='" + taskID + '\'' +
        ", driverID='" + driverID + '\'' +
        ", ETA=" + ETA +
        ", trackingURL='" + trackingURL + '\'' +
        '}';
  }
}
