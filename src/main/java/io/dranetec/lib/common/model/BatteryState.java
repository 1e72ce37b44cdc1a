/*
 * Reads the battery level and charging state from the last battery broadcast and returns them as
 * request headers.
 */
package io.dranetec.lib.common.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

/**
 * Battery level and charging state, read from the sticky ACTION_BATTERY_CHANGED intent.
 */
public class BatteryState {

    private Context mContext;

    public BatteryState(Context context) {
        mContext = context;
    }

    /**
     * Empty when the system has not sent a battery state yet.
     */
    public HashMap<String, String> getBatteryHeader() {
        HashMap<String, String> header = new HashMap<>();
        // Registering a null receiver returns the last sticky battery intent without subscribing
        // to later ones.
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return header;

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent, for example level 37 with scale 50 gives 74. A missing extra (-1) or a
        // scale of 0 leaves Battery-Level out and avoids division by zero.
        if (level >= 0 && scale > 0) {
            header.put("Battery-Level", String.valueOf(level * 100 / scale));
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging. A missing status (-1) gives false.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        header.put("Battery-Charging", String.valueOf(charging));
        return header;
    }
}
