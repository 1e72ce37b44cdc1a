package io.dranetec.lib.transmitter.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * A location as plain fields, so Gson never has to write an android.location.Location. Accuracy,
 * speed, bearing and altitude stay null (and are left out of the JSON) when the fix has none.
 */
public class HTLocation {

  @SerializedName("latitude")
  private double latitude;

  @SerializedName("longitude")
  private double longitude;

  @SerializedName("accuracy")
  private Float accuracy;

  @SerializedName("speed")
  private Float speed;

  @SerializedName("bearing")
  private Float bearing;

  @SerializedName("altitude")
  private Double altitude;

  /**
   * Time of the fix in milliseconds since the epoch, as Location.getTime gives it.
   */
  @SerializedName("time")
  private long time;

  @SerializedName("provider")
  private String provider;

  public HTLocation(Location location) {
    this.latitude = location.getLatitude();
    this.longitude = location.getLongitude();
    this.accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
    this.speed = location.hasSpeed() ? location.getSpeed() : null;
    this.bearing = location.hasBearing() ? location.getBearing() : null;
    this.altitude = location.hasAltitude() ? location.getAltitude() : null;
    this.time = location.getTime();
    this.provider = location.getProvider();
  }

  /**
   * Returns null for a null location.
   */
  public static HTLocation fromLocation(Location location) {
    return location != null ? new HTLocation(location) : null;
  }

  /**
   * Rebuilds an android Location from the stored fields.
   */
  public Location toLocation() {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    if (accuracy != null) location.setAccuracy(accuracy);
    if (speed != null) location.setSpeed(speed);
    if (bearing != null) location.setBearing(bearing);
    if (altitude != null) location.setAltitude(altitude);
    location.setTime(time);
    return location;
  }

  @Override
  public String toString() {
    return "HTLocation{" +
        "latitude=" + latitude +
        ", longitude=" + longitude +
        ", accuracy=" + accuracy +
        ", speed=" + speed +
        ", bearing=" + bearing +
        ", altitude=" + altitude +
        ", time=" + time +
        ", provider='" + provider + '\'' +
        '}';
  }
}
