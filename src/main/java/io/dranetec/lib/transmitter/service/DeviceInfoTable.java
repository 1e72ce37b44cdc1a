/*
 * Manages the SQLite table of device-info JSON rows tagged with a driver ID, through static
 * methods that each take the database to use. Rows are written one at a time or as a batch in one
 * transaction. They are read back per driver, at most 500 per call, with their _id attached, and
 * deleted by those ids, by driver or all at once. Every method returns quietly on a null database
 * and logs caught exceptions, so a failure shows up only as a missing write, a zero count or a
 * null result.
 */
package io.dranetec.lib.transmitter.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import io.dranetec.lib.common.util.HTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class DeviceInfoTable {

    private static final String TAG = DeviceInfoTable.class.getSimpleName();

    /**
     * Caps the rows one getDeviceInfoWithDriverID call returns. For example, a driver with 1200
     * stored rows needs three reads to drain if each batch is deleted before the next read.
     */
    private static final int DEVICE_INFO_REQUEST_QUERY_LIMIT = 500;

    // Database table
    private static final String TABLE_NAME = "device_info";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DRIVER_ID = "driver_id";
    private static final String COLUMN_DEVICE_INFO = "device_info";

    /**
     * IF NOT EXISTS lets onCreate run on a database that already has the table without failing.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_DRIVER_ID + " TEXT, " +
            COLUMN_DEVICE_INFO + " TEXT" + ");";

    private static final String BULK_INSERT_DEVICE_INFO_FOR_DRIVER_ID = "INSERT INTO " + TABLE_NAME + " (" +
            COLUMN_DRIVER_ID + ", " + COLUMN_DEVICE_INFO + ") VALUES (?,?);";

    // Method to create database
    public static void onCreate(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            database.execSQL(DATABASE_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "onCreate: " + e);
        }
    }

    // Method to handle upgrade of database to latest version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database == null) {
            return;
        }
        try {
            // Every upgrade discards all stored rows, whatever the versions: the table is dropped
            // and then recreated with the current schema.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "onUpgrade: " + e);
        }
    }

    public static long getCount(SQLiteDatabase database) {
        try {
            if (database == null) {
                return 0;
            }
            return DatabaseUtils.queryNumEntries(database, TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "getCount: " + e);
            return 0;
        }
    }

    /**
     * Save a new DeviceInfo Item in the SQLite database
     *
     * @param database   , SQLiteDatabase to save info into
     * @param driverID,  driver whose info is being saved
     * @param deviceInfo , DeviceInfo to be added
     */
    public static void addDeviceInfo(SQLiteDatabase database, String driverID, JSONObject deviceInfo) {
        if (database == null || TextUtils.isEmpty(driverID) || TextUtils.isEmpty(deviceInfo.toString())) {
            return;
        }
        ContentValues values = new ContentValues();

        // DeviceInfo
        String jsonDeviceInfo = deviceInfo.toString();
        values.put(COLUMN_DEVICE_INFO, jsonDeviceInfo);
        values.put(COLUMN_DRIVER_ID, driverID);

        try {
            database.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "addDeviceInfo: " + e.getMessage());
        }
    }

    /**
     * Save multiple DeviceInfo Items in the SQLite database
     *
     * @param database   , SQLiteDatabase to save info into
     * @param driverID,  driver whose info is being saved
     * @param deviceInfoList , DeviceInfoList to be added
     */
    public static void addDeviceInfo(SQLiteDatabase database, String driverID, List<JSONObject> deviceInfoList) {
        if (database == null || TextUtils.isEmpty(driverID) || deviceInfoList == null || deviceInfoList.isEmpty()) {
            return;
        }
        // Compile Query
        SQLiteStatement compiledStatement = database.compileStatement(BULK_INSERT_DEVICE_INFO_FOR_DRIVER_ID);

        // The transaction makes the batch all or nothing. If any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
        // inserted.
        database.beginTransaction();
        try {
            for (JSONObject deviceInfo : deviceInfoList) {
                String jsonDeviceInfo = deviceInfo.toString();
                compiledStatement.clearBindings();
                compiledStatement.bindString(1, driverID);
                compiledStatement.bindString(2, jsonDeviceInfo);
                compiledStatement.execute();
            }

            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "addDeviceInfo: " + e.getMessage());
        } finally {
            database.endTransaction();
            compiledStatement.close();
        }
    }

    public static void deleteDeviceInfo(SQLiteDatabase database, List<DeviceInfo> deviceInfoList) {
        if (database == null) {
            return;
        }
        StringBuilder deviceInfoIDs = new StringBuilder();
        for (DeviceInfo deviceInfo : deviceInfoList) {
            // Null entries and ids of zero or less are skipped, since AUTOINCREMENT ids start at 1
            // and an unset id is 0.
            if (deviceInfo == null || deviceInfo.getId() <= 0) {
                continue;
            }
            deviceInfoIDs.append(deviceInfo.getId()).append(",");
        }
        // If no usable id remains, the delete is skipped, which also avoids an empty IN clause.
        if (deviceInfoIDs.length() == 0) {
            return;
        }

        // Ids 3, 7 and 9 build "3,7,9,", and dropping the trailing comma gives _id IN (3,7,9). The
        // ids are integers, so they are joined into the clause rather than bound as arguments.
        try {
            // Strip the last comma from the string
            deviceInfoIDs = new StringBuilder(deviceInfoIDs.toString().substring(0, deviceInfoIDs.length() - 1));

            // construct where clause
            String whereClause = COLUMN_ID + " IN (" + deviceInfoIDs.toString() + ")";

            // Delete
            database.delete(TABLE_NAME, whereClause, null);

        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "deleteDeviceInfo: " + e.getMessage());
        }
    }

    public static void deleteAllDeviceInfo(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "deleteAllDeviceInfo: " + e.getMessage());
        }
    }

    public static void deleteDeviceInfoOtherThanDriverID(SQLiteDatabase database, String driverID) {
        if (database == null || TextUtils.isEmpty(driverID)) {
            return;
        }
        try {
            // Keeps only rows whose driver_id equals the given ID. Rows with a NULL driver_id are
            // also kept, because an SQL comparison with NULL is never true.
            database.delete(TABLE_NAME, COLUMN_DRIVER_ID + "<>?", new String[]{driverID});
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "deleteDeviceInfoOtherThanDriverID: " + e.getMessage());
        }
    }

    public static List<DeviceInfo> getDeviceInfoWithDriverID(SQLiteDatabase database, String driverID) {
        if (database == null || driverID == null) {
            return null;
        }

        // Selects only _id and device_info, so column 0 is the id and column 1 the JSON text read
        // below. No ordering is given, so which 500 rows come back is left to SQLite.
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_DEVICE_INFO}, COLUMN_DRIVER_ID + "=?",
                new String[]{driverID}, null, null, null, String.valueOf(DEVICE_INFO_REQUEST_QUERY_LIMIT));

        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        // Stays null when the query finds no rows, so callers get null rather than an empty list
        // for a driver with nothing stored.
        ArrayList<DeviceInfo> savedDeviceInfoList = null;

        try {
            if (cursor.moveToFirst()) {
                savedDeviceInfoList = new ArrayList<>();
                do {
                    if (cursor.isClosed()) {
                        return savedDeviceInfoList;
                    }

                    String deviceInfoJsonStr = cursor.getString(1);

                    // Rows with empty JSON text are skipped. A row whose text fails to parse
                    // throws and ends the loop, and the rows collected before it are still
                    // returned.
                    if (!TextUtils.isEmpty(deviceInfoJsonStr)) {
                        DeviceInfo deviceInfo = new DeviceInfo(new JSONObject(deviceInfoJsonStr));

                        // The id is read as text and parsed to an Integer, then attached so
                        // deleteDeviceInfo can later remove exactly these rows.
                        Integer deviceInfoID = Integer.valueOf(cursor.getString(0));
                        deviceInfo.setId((deviceInfoID != null) ? deviceInfoID : 0);

                        savedDeviceInfoList.add(deviceInfo);
                    }

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            HTLog.e(TAG, "DeviceInfoTable: Exception occurred while " +
                    "getDeviceInfoWithDriverID: " + e.getMessage());
        } finally {
            // Runs on every path past the earlier checks, including the early return and an
            // exception, so the cursor is always closed.
            cursor.close();
        }

        return savedDeviceInfoList;
    }
}
