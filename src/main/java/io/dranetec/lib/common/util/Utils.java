/*
 * Reads the device's power saver state from PowerManager.
 */
package io.dranetec.lib.common.util;

import android.content.Context;
import android.os.PowerManager;

public class Utils {

    public static boolean checkIfPowerSaverModeEnabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Read afresh from PowerManager on each call; nothing is cached.
        return powerManager.isPowerSaveMode();
    }
}
