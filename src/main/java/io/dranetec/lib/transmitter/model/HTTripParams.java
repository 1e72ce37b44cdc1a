package io.dranetec.lib.transmitter.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * The body of a start-trip call. The start time is the moment the params are created, so a start
 * that is queued and retried later still carries the time it was first asked for.
 */
public class HTTripParams {

  @SerializedName("trip_id")
  private String tripID;

  @SerializedName("driver_id")
  private String driverID;

  @SerializedName("task_ids")
  private ArrayList<String> taskIDs;

  @SerializedName("vehicle_type")
  private String vehicleType;

  @SerializedName("start_time")
  private Date startTime;

  /**
   * Null when no start location was set, and then left out of the JSON.
   */
  @SerializedName("start_location")
  private HTLocation startLocation;

  public HTTripParams(String driverID, String tripID, ArrayList<String> taskIDs, String vehicleType) {
    this.driverID = driverID;
    this.tripID = tripID;
    this.taskIDs = taskIDs;
    this.vehicleType = vehicleType;
    this.startTime = new Date();
  }

  public String getTripID() {
    return tripID;
  }

  public String getDriverID() {
    return driverID;
  }

  public ArrayList<String> getTaskIDs() {
    return taskIDs;
  }

  public String getVehicleType() {
    return vehicleType;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  /**
   * Rebuilt from the stored fields; null when none is stored.
   */
  public Location getStartLocation() {
    return startLocation != null ? startLocation.toLocation() : null;
  }

  public void setStartLocation(Location startLocation) {
    this.startLocation = HTLocation.fromLocation(startLocation);
  }

  @Override
  public String toString() {
    return "HTTripParams{" +
        "tripID='" + tripID + '\'' +
        ", driverID='" + driverID + '\'' +
        ", taskIDs=" + taskIDs +
        ", vehicleType='" + vehicleType + '\'' +
        ", startTime=" + startTime +
        ", startLocation=" + startLocation +
        '}';
  }
}
