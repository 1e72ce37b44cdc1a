/*
 * Keeps a single SQLite helper per application context for the stored GPS locations and implements
 * LocationDataSource by handing each call, with a readable or writable database, to the static
 * methods of LocationTable. The helper is built lazily and the database file opens only on the
 * first get...Database() call; if no file exists then, onCreate runs, and if the stored version is
 * lower than DATABASE_VERSION, onUpgrade runs. Raising DATABASE_VERSION is therefore the way to
 * reach LocationTable.onUpgrade on devices that already have the file.
 */
package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The one database of stored locations; every call goes to LocationTable.
 */
class LocationsDatabaseHelper extends SQLiteOpenHelper implements LocationDataSource {

    private static final String DATABASE_NAME = "io.dranetec.lib.locations.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared across callers and guarded by the synchronized getInstance; it is swapped out
     * whenever a different application context asks.
     */
    private static LocationsDatabaseHelper instance;

    /**
     * Kept only so getInstance can tell, by reference, whether this helper belongs to the caller's
     * application context.
     */
    private final Context mContext;

    /**
     * Held on the application context. A new application context (as each Robolectric test
     * brings) gets a new helper.
     */
    public static synchronized LocationsDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The comparison uses ==, so any other Application object, even one equal in content, gets
        // a fresh helper bound to itself.
        if (instance == null || instance.mContext != appContext) {
            instance = new LocationsDatabaseHelper(appContext);
        }
        return instance;
    }

    private LocationsDatabaseHelper(Context context) {
        // A null cursor factory gives SQLite's default cursors, and the version passed here
        // decides whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocationTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LocationTable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void addLocation(GPSLocation locationToAdd) {
        // Writes use getWritableDatabase, which opens or creates the file on its first call.
        LocationTable.addLocation(getWritableDatabase(), locationToAdd);
    }

    @Override
    public void addLocations(List<GPSLocation> locationsToAdd) {
        LocationTable.addLocations(getWritableDatabase(), locationsToAdd);
    }

    @Override
    public void deleteLocations(List<GPSLocation> locationsToDelete) {
        LocationTable.deleteLocations(getWritableDatabase(), locationsToDelete);
    }

    @Override
    public void deleteAllLocations() {
        LocationTable.deleteAllLocations(getWritableDatabase());
    }

    @Override
    public List<GPSLocation> getLocationsForTripID(String tripID) {
        // Reads use getReadableDatabase.
        return LocationTable.getLocationsWithTripID(getReadableDatabase(), tripID);
    }

    @Override
    public List<GPSLocation> getLocationsForDriverID(String driverID) {
        return LocationTable.getLocationsWithDriverID(getReadableDatabase(), driverID);
    }

    @Override
    public void deleteAllLocationsOtherThanTripID(String tripID) {
        LocationTable.deleteLocationsOtherThanTripID(getWritableDatabase(), tripID);
    }

    @Override
    public void deleteAllLocationsOtherThanDriverID(String driverID) {
        LocationTable.deleteLocationsOtherThanDriverID(getWritableDatabase(), driverID);
    }

    @Override
    public long getLocationCount() {
        return LocationTable.getCount(getReadableDatabase());
    }
}
