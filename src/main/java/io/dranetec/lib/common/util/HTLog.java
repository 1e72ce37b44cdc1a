package io.dranetec.lib.common.util;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Logs through android.util.Log and keeps the last MAX_DEVICE_LOGS lines (time, level, tag,
 * message) in memory as device logs, which PostDeviceLogsManager posts and then drops.
 */
public class HTLog {

    private static final int MAX_DEVICE_LOGS = 500;
    private static final ArrayDeque<String> sDeviceLogs = new ArrayDeque<>();

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        keep("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        keep("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        keep("E", tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Each kept line is a new String object, so removeDeviceLogs can tell it apart from an equal
     * line logged later.
     */
    private static synchronized void keep(String level, String tag, String msg) {
        if (sDeviceLogs.size() >= MAX_DEVICE_LOGS) sDeviceLogs.pollFirst();
        sDeviceLogs.addLast(DateTimeUtility.getCurrentTime() + " " + level + "/" + tag + ": " + msg);
    }

    public static synchronized boolean hasDeviceLogs() {
        return !sDeviceLogs.isEmpty();
    }

    /**
     * The kept lines, oldest first.
     */
    public static synchronized List<String> getDeviceLogs() {
        return new ArrayList<>(sDeviceLogs);
    }

    /**
     * Drops exactly the given lines, as returned by getDeviceLogs; lines kept since stay.
     */
    public static synchronized void removeDeviceLogs(List<String> lines) {
        Set<String> posted = Collections.newSetFromMap(new IdentityHashMap<String, Boolean>());
        posted.addAll(lines);
        for (Iterator<String> it = sDeviceLogs.iterator(); it.hasNext(); ) {
            if (posted.contains(it.next())) it.remove();
        }
    }
}
