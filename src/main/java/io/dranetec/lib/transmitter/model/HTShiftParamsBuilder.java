package io.dranetec.lib.transmitter.model;

public class HTShiftParamsBuilder {

  /**
   * Unique id of the driver.
   */
  private String driverID;

  /**
   * Unique id of the driver.
   */
  public HTShiftParamsBuilder setDriverID(String driverID) {
    this.driverID = driverID;
    return this;
  }

  /**
   * This method returns the HTShiftParams built from the set values.
   */
  public HTShiftParams createHTShiftParams() {
    // Passes driverID as is, which is null when setDriverID was never called.
    return new HTShiftParams(driverID);
  }
}
