package io.dranetec.lib.transmitter.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

/**
 * Tracks whether the GPS currently has a fix.
 */
class GPSStatusListener implements GpsStatus.Listener {
    /**
     * gps fix on or not
     */
    private boolean gpsFix;
    /**
     * Location manager instance
     */
    private LocationManager locationManager;

    public GPSStatusListener(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Started, stopped and unknown events clear the fix; only a first fix or a satellite used in a
     * fix sets it.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {
            switch (event) {

                case GpsStatus.GPS_EVENT_STARTED:
                    // Started
                    gpsFix = false;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    // Stopped
                    gpsFix = false;
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    // First fix
                    gpsFix = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Satellite Status: only this case reads the status, which newer Android
                    // versions refuse to give.
                    for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                        if (sat.usedInFix()) {
                            gpsFix = true;
                            break;
                        } else {
                            gpsFix = false;
                        }
                    }
                    break;
                default:
                    gpsFix = false;
            }
        }
    }

    /**
     * Returns the literal "non_gps" when there is no fix, which is not a LocationManager provider
     * name.
     */
    public String getProvider() {
        if (gpsFix) {
            return LocationManager.GPS_PROVIDER;
        }
        return "non_gps";
    }
}
