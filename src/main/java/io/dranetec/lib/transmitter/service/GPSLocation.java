package io.dranetec.lib.transmitter.service;

import android.location.Location;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.dranetec.lib.common.network.HTGson;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * One stored fix of a driver, copied into plain fields. LocationTable keeps it as JSON written by
 * a plain Gson, and PostLocationManager posts it with HTGson.
 */
class GPSLocation {

    /**
     * The database row id, set when read back; transient, so it is neither stored in the JSON nor
     * posted.
     */
    private transient int id;

    @SerializedName("driver_id")
    private String driverID;

    @SerializedName("trip_id")
    private String tripID;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("accuracy")
    private float accuracy;

    @SerializedName("speed")
    private float speed;

    @SerializedName("bearing")
    private float bearing;

    @SerializedName("altitude")
    private double altitude;

    /**
     * Written and read in HTGson's ISO 8601 UTC form by either Gson, so the plain Gson of the
     * table keeps the milliseconds and the time zone of the fix.
     */
    @SerializedName("recorded_at")
    @JsonAdapter(IsoDateAdapter.class)
    private Date recordedAt;

    @SerializedName("provider")
    private String provider;

    @SerializedName("activities")
    private List<String> activities;

    /**
     * Null until setActivityDetails is called, and then left out of the JSON.
     */
    @SerializedName("activity_confidence")
    private Integer activityConfidence;

    public GPSLocation(Location location, String provider) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
        this.altitude = location.getAltitude();
        this.recordedAt = new Date(location.getTime());
        this.provider = provider;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getTripID() {
        return tripID;
    }

    public void setActivityDetails(List<String> activities, int activityConfidence) {
        this.activities = activities;
        this.activityConfidence = activityConfidence;
    }

    /**
     * Hands the date to HTGson's own Date adapter in both directions.
     */
    static class IsoDateAdapter extends TypeAdapter<Date> {

        private final TypeAdapter<Date> isoDateAdapter = HTGson.gson().getAdapter(Date.class);

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            isoDateAdapter.write(out, value);
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return isoDateAdapter.read(in);
        }
    }
}
