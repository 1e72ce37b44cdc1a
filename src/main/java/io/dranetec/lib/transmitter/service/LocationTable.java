/*
 * Keeps GPS fixes in a local SQLite table, one row per fix, with the trip ID and driver ID copied
 * into their own columns so rows can be filtered and deleted by them, while the whole fix is
 * stored as Gson JSON. Every method is static and works on the database the caller passes in. A
 * null database makes each call do nothing or return null or zero. Writers add one fix or a batch
 * in a single transaction, readers return at most 500 fixes per trip or driver, and
 * deleteLocations removes rows by the _id values that getLocationsWithDriverID copies back onto
 * the fixes. SQL errors are caught and logged rather than thrown.
 */
package io.dranetec.lib.transmitter.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.dranetec.lib.common.util.HTLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class LocationTable {

    private static final String TAG = LocationTable.class.getSimpleName();

    /**
     * Row cap passed as LIMIT to both read queries; with no ORDER BY, the query does not fix which
     * matching rows make up the 500.
     */
    private static final int LOCATION_REQUEST_QUERY_LIMIT = 500;
    private static final String TABLE_LOCATION = "location";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TRIP_ID = "trip_id";
    private static final String COLUMN_DRIVER_ID = "driver_id";
    private static final String COLUMN_GPS_LOCATION = "gps_location";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE_LOCATION + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TRIP_ID + " TEXT, "
                    + COLUMN_DRIVER_ID + " TEXT, "
                    + COLUMN_GPS_LOCATION + " TEXT NOT NULL"
                    + ");";

    /**
     * Compiled once per addLocations call; its three placeholders are bound in order as trip ID,
     * driver ID and the JSON fix.
     */
    private static final String BULK_INSERT_LOCATION_WITH_TRIP_ID_OR_DRIVER_ID = "INSERT INTO "
            + TABLE_LOCATION + " (" + COLUMN_TRIP_ID + ", "
            + COLUMN_DRIVER_ID + ", " + COLUMN_GPS_LOCATION + ") VALUES (?,?,?);";

    private static final Gson gson = new Gson();
    /**
     * Target type handed to gson.fromJson by both readers to rebuild a GPSLocation from the stored
     * JSON.
     */
    private static final Type gpsLocationType = new TypeToken<GPSLocation>() {
    }.getType();

    public static void onCreate(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            database.execSQL(DATABASE_CREATE);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while onCreate: " + exception);
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database == null) {
            return;
        }
        try {
            // Upgrading drops the table and recreates it empty, so every stored fix is lost
            // whatever the old and new versions are.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
            onCreate(database);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while onUpgrade: " + exception);
        }
    }

    public static long getCount(SQLiteDatabase database) {
        try {
            if (database == null) {
                return 0;
            }
            // Returns 0 both for an empty table and when the database is null or the count fails,
            // so callers cannot tell these cases apart.
            return DatabaseUtils.queryNumEntries(database, TABLE_LOCATION);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while getCount: " + exception);
        }
        return 0;
    }

    public static void addLocation(SQLiteDatabase database, GPSLocation gpsLocation) {
        if (database == null || gpsLocation == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The whole fix goes into the JSON column and the IDs are copied beside it; a null trip or
        // driver ID is stored as SQL NULL here, unlike in addLocations.
        String gpsLocationJson = gson.toJson(gpsLocation);
        values.put(COLUMN_GPS_LOCATION, gpsLocationJson);
        values.put(COLUMN_TRIP_ID, gpsLocation.getTripID());
        values.put(COLUMN_DRIVER_ID, gpsLocation.getDriverID());
        try {
            database.insert(TABLE_LOCATION, null, values);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while addLocation: " + exception.getMessage());
        }
    }

    public static void addLocations(SQLiteDatabase database, List<GPSLocation> locationList) {
        if (database == null || locationList == null || locationList.isEmpty()) {
            return;
        }
        SQLiteStatement statement = database.compileStatement(BULK_INSERT_LOCATION_WITH_TRIP_ID_OR_DRIVER_ID);
        // All inserts share one transaction: if any bind or execute throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of the
        // batch, so a list is stored whole or not at all.
        database.beginTransaction();
        try {
            for (GPSLocation gpsLocation : locationList) {
                String gpsLocationJson = gson.toJson(gpsLocation);
                statement.clearBindings();
                // bindString rejects null, so a missing ID is stored as an empty string rather
                // than NULL.
                statement.bindString(1, (gpsLocation.getTripID() != null) ? gpsLocation.getTripID() : "");
                statement.bindString(2, (gpsLocation.getDriverID() != null) ? gpsLocation.getDriverID() : "");
                statement.bindString(3, gpsLocationJson);
                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while addLocations: " + exception.getMessage());
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    public static void deleteLocations(SQLiteDatabase database, List<GPSLocation> locationList) {
        if (database == null) {
            return;
        }
        StringBuilder idsStringBuilder = new StringBuilder();
        // Null entries and fixes with an ID of zero or less are skipped; the rest become a
        // comma-separated list of row IDs.
        for (GPSLocation gpsLocation : locationList) {
            if (gpsLocation != null && gpsLocation.getId() > 0) {
                idsStringBuilder.append(gpsLocation.getId())
                        .append(",");
            }
        }
        int length = idsStringBuilder.length();
        if (length == 0) {
            return;
        }
        try {
            String ids = idsStringBuilder.toString();
            // Drops the trailing comma: IDs 3 and 7 build "3,7," and give the clause _id IN (3,7).
            // The IDs are ints, so they go into the SQL text directly.
            ids = ids.substring(0, ids.length() - 1);
            String locationIdsWhereClause = COLUMN_ID + " IN (" + ids + ")";
            database.delete(TABLE_LOCATION, locationIdsWhereClause, null);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while deleteLocations: " + exception.getMessage());
        }
    }

    public static void deleteAllLocations(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            // A null where clause deletes every row in the table.
            database.delete(TABLE_LOCATION, null, null);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while deleteAllLocations: " + exception.getMessage());
        }
    }

    public static void deleteLocationsOtherThanTripID(SQLiteDatabase database, String tripID) {
        if (database == null || tripID == null) {
            return;
        }
        try {
            // In SQL a NULL trip_id is neither equal nor unequal to the argument, so rows stored
            // with a NULL trip ID by addLocation survive this delete, while rows with an empty
            // string are removed.
            String whereClause = COLUMN_TRIP_ID + "<>?";
            String[] whereArgs = new String[]{tripID};
            database.delete(TABLE_LOCATION, whereClause, whereArgs);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while deleteLocationsOtherThanTripID: " + exception.getMessage());
        }
    }

    public static void deleteLocationsOtherThanDriverID(SQLiteDatabase database, String driverID) {
        if (database == null || driverID == null) {
            return;
        }
        try {
            // Same comparison on driver_id: rows with a NULL driver ID are kept, and rows with any
            // other driver ID are removed.
            String whereClause = COLUMN_DRIVER_ID + "<>?";
            String[] whereArgs = new String[]{driverID};
            database.delete(TABLE_LOCATION, whereClause, whereArgs);
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while deleteLocationsOtherThanDriverID: " + exception.getMessage());
        }
    }

    public static List<GPSLocation> getLocationsWithTripID(SQLiteDatabase database, String tripID) {
        if (database == null || tripID == null) {
            return null;
        }
        // The row _id is not read, so unlike getLocationsWithDriverID this method does not set IDs
        // on the returned fixes.
        String[] columns = new String[]{COLUMN_GPS_LOCATION};
        String whereClause = COLUMN_TRIP_ID + "=?";
        String[] selectionArgs = new String[]{tripID};
        String orderBy = null, groupBy = null, having = null;
        String limit = String.valueOf(LOCATION_REQUEST_QUERY_LIMIT);
        Cursor cursor = database.query(TABLE_LOCATION, columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        // Stays null when no row matches, so callers get null rather than an empty list; if
        // parsing fails partway, the fixes read so far are returned after logging.
        List<GPSLocation> locationList = null;
        try {
            int columnIndex = 0;
            if (cursor.moveToFirst()) {
                locationList = new ArrayList<>();
                do {
                    if (cursor.isClosed()) {
                        break;
                    }
                    String gpsLocationJson = cursor.getString(columnIndex);
                    GPSLocation gpsLocation = gson.fromJson(gpsLocationJson, gpsLocationType);
                    locationList.add(gpsLocation);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while getLocationsWithTripID: " + exception.getMessage());
        } finally {
            // The cursor is closed on every path once the query has returned it, including after a
            // parse failure.
            cursor.close();
        }
        return locationList;
    }

    public static List<GPSLocation> getLocationsWithDriverID(SQLiteDatabase database, String driverID) {
        if (database == null || driverID == null) {
            return null;
        }
        // The _id column is read at index 0 and the JSON at index 1; the _id is copied onto each
        // fix so deleteLocations can later remove exactly these rows.
        String[] columns = new String[]{COLUMN_ID, COLUMN_GPS_LOCATION};
        String whereClause = COLUMN_DRIVER_ID + "=?";
        String[] selectionArgs = new String[]{driverID};
        String orderBy = null, groupBy = null, having = null;
        String limit = String.valueOf(LOCATION_REQUEST_QUERY_LIMIT);
        Cursor cursor = database.query(TABLE_LOCATION, columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        List<GPSLocation> locationList = null;
        try {
            int columnIndex = 0;
            if (cursor.moveToFirst()) {
                locationList = new ArrayList<>();
                do {
                    if (cursor.isClosed()) {
                        break;
                    }
                    String gpsLocationJson = cursor.getString(1);
                    GPSLocation gpsLocation = gson.fromJson(gpsLocationJson, gpsLocationType);
                    Integer id = Integer.valueOf(cursor.getString(columnIndex));
                    gpsLocation.setId((id != null) ? id : -1);
                    locationList.add(gpsLocation);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            HTLog.e(TAG, "LocationTable: Exception occurred while getLocationsWithDriverID: " + exception.getMessage());
        } finally {
            cursor.close();
        }
        return locationList;
    }
}
