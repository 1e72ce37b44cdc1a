package io.dranetec.lib.transmitter.model;

import java.util.ArrayList;

public class HTTripParamsBuilder {

  /**
   * Unique id of the driver.
   */
  private String driverID;

  /**
   * Unique id of the trip; when set, that trip is started instead of a new one.
   */
  private String tripID;

  private ArrayList<String> taskIDs;

  private String vehicleType;

  public HTTripParamsBuilder setDriverID(String driverID) {
    this.driverID = driverID;
    return this;
  }

  public HTTripParamsBuilder setTripID(String tripID) {
    this.tripID = tripID;
    return this;
  }

  public HTTripParamsBuilder setTaskIDs(ArrayList<String> taskIDs) {
    this.taskIDs = taskIDs;
    return this;
  }

  public HTTripParamsBuilder setVehicleType(String vehicleType) {
    this.vehicleType = vehicleType;
    return this;
  }

  /**
   * This method returns the HTTripParams built from the set values; unset values stay null.
   */
  public HTTripParams createHTTripParams() {
    return new HTTripParams(driverID, tripID, taskIDs, vehicleType);
  }
}
