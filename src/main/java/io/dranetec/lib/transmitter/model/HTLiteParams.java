/*
 * Pairs a driver with a destination place under the JSON keys driver and destination. The
 * constructor sets both at once, the setters can replace either later, and toString uses each
 * member's own toString.
 */
package io.dranetec.lib.transmitter.model;

import com.google.gson.annotations.SerializedName;

import io.dranetec.lib.common.model.HTDriver;
import io.dranetec.lib.common.model.HTPlace;

public class HTLiteParams {

  @SerializedName("driver")
  private HTDriver driver;

  @SerializedName("destination")
  private HTPlace destination;

  public HTDriver getDriver() {
    return driver;
  }

  public void setDriver(HTDriver driver) {
    this.driver = driver;
  }

  public HTPlace getDestination() {
    return destination;
  }

  public void setDestination(HTPlace destination) {
    this.destination = destination;
  }

  /**
   * Neither argument is checked, so a null driver or destination is stored as given.
   */
  public HTLiteParams(HTDriver driver, HTPlace destination) {
    this.driver = driver;
    this.destination = destination;
  }

  @Override
  public String toString() {
    return "HTLiteParams{" +
        "driver=" + driver +
        ", destination=" + destination +
        '}';
  }
}
