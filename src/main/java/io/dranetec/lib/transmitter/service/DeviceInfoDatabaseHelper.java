/*
 * Opens one SQLite file for device info through SQLiteOpenHelper and passes each
 * DeviceInfoDataSource call to a static method of DeviceInfoTable. Queries get a readable database
 * and changes a writable one. Creating and upgrading the schema are also left to DeviceInfoTable.
 * The constructor is private, so getInstance is the only way to get a helper.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * The one database of stored device info; every call goes to DeviceInfoTable.
 */
class DeviceInfoDatabaseHelper extends SQLiteOpenHelper implements DeviceInfoDataSource {

    private static final String DATABASE_NAME = "io.dranetec.lib.device_info.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions the
     * next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    private static DeviceInfoDatabaseHelper instance;

    private final Context mContext;

    /**
     * Held on the application context. A new application context (as each Robolectric test
     * brings) gets a new helper.
     */
    public static synchronized DeviceInfoDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity; mContext holds the application context itself, so the same
        // application context reuses the helper.
        if (instance == null || instance.mContext != appContext) {
            instance = new DeviceInfoDatabaseHelper(appContext);
        }
        return instance;
    }

    private DeviceInfoDatabaseHelper(Context context) {
        // A null cursor factory means SQLite's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, on the first getReadableDatabase or
        // getWritableDatabase call.
        DeviceInfoTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DeviceInfoTable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public long getDeviceInfoCount() {
        // Getting the database here can open or create the file, so the first call on a fresh
        // install also runs onCreate.
        return DeviceInfoTable.getCount(getReadableDatabase());
    }

    @Override
    public void addDeviceInfo(String driverID, JSONObject deviceInfoJson) {
        DeviceInfoTable.addDeviceInfo(getWritableDatabase(), driverID, deviceInfoJson);
    }

    @Override
    public void addDeviceInfo(String driverID, List<JSONObject> deviceInfosList) {
        DeviceInfoTable.addDeviceInfo(getWritableDatabase(), driverID, deviceInfosList);
    }

    @Override
    public void deleteDeviceInfo(List<DeviceInfo> deviceInfoList) {
        DeviceInfoTable.deleteDeviceInfo(getWritableDatabase(), deviceInfoList);
    }

    @Override
    public void deleteAllDeviceInfo() {
        DeviceInfoTable.deleteAllDeviceInfo(getWritableDatabase());
    }

    @Override
    public List<DeviceInfo> getDeviceInfoForDriverID(String driverID) {
        return DeviceInfoTable.getDeviceInfoWithDriverID(getReadableDatabase(), driverID);
    }

    @Override
    public void deleteAllDeviceInfoOtherThanDriverID(String driverID) {
        DeviceInfoTable.deleteDeviceInfoOtherThanDriverID(getWritableDatabase(), driverID);
    }
}
