/*
 * Saves the host app's notification settings in the library's shared preferences and later
 * rebuilds the foreground Notification from them. Unset values fall back to the app's icon and
 * label. setIntentClassName and setParams only write preferences, and getForegroundNotification
 * reads them again on each build, so a change shows only once the notification is rebuilt. Lists
 * are kept as Gson JSON and RemoteViews as a Base64 parcel, and reading reverses each encoding. A
 * click on the notification or on an action opens the stored activity class with extras that tell
 * which was clicked.
 */
package io.dranetec.lib.transmitter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.dranetec.lib.transmitter.model.ServiceNotificationParams;

import java.util.ArrayList;

import static io.dranetec.lib.transmitter.model.TransmitterConstants.*;

/**
 * Builds HTLocationService's foreground notification from the values the host app stored, and
 * stores them. Each value lives under its TransmitterConstants key.
 */
class HTServiceNotificationUtils {

    /**
     * Passed to the builder on every API level; on Android O and later it must name the channel
     * created in getForegroundNotification.
     */
    private static final String CHANNEL_ID = "io.dranetec.lib.transmitter.location_service";
    /**
     * The keys setParams clears; the intent class name is not among them, so setParams never
     * touches the stored class.
     */
    private static final String[] PARAMS_KEYS = {HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_EXTRAS,
            HT_SHARED_PREFERENCE_NOTIFICATION_LARGE_ICON_RES_ID, HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_RES_ID,
            HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_BG_COLOR, HT_SHARED_PREFERENCE_NOTIFICATION_TITLE,
            HT_SHARED_PREFERENCE_NOTIFICATION_TEXT, HT_SHARED_PREFERENCE_NOTIFICATION_REMOTE_VIEWS,
            HT_SHARED_PREFERENCE_NOTIFICATION_ACTION_LIST};

    private static SharedPreferences getPreferences(Context context) {
        // Same preference file as DeviceInfoUtility, so keys in the two classes must not clash.
        return context.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }

    static void setIntentClassName(Context context, String className) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // With no class stored, getForegroundNotification adds neither a click intent nor action
        // buttons.
        if (className == null) {
            editor.remove(HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_CLASS_NAME);
        } else {
            editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_CLASS_NAME, className);
        }
        editor.apply();
    }

    /**
     * Replaces the stored values with the given ones; null clears them all.
     */
    static void setParams(Context context, ServiceNotificationParams params) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Clearing every key first means a value left null in the new params removes the old value
        // instead of keeping it.
        for (String key : PARAMS_KEYS) {
            editor.remove(key);
        }
        if (params != null) {
            Gson gson = new Gson();
            if (params.getIntentExtras() != null)
                editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_EXTRAS, gson.toJson(params.getIntentExtras()));
            if (params.getLargeIconResId() != null)
                editor.putInt(HT_SHARED_PREFERENCE_NOTIFICATION_LARGE_ICON_RES_ID, params.getLargeIconResId());
            if (params.getSmallIconResId() != null)
                editor.putInt(HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_RES_ID, params.getSmallIconResId());
            if (params.getSmallIconBGColor() != null)
                editor.putInt(HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_BG_COLOR, params.getSmallIconBGColor());
            // Written even when null; SharedPreferences treats putString with null as a removal,
            // so reading it back gives the default null.
            editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_TITLE, params.getContentTitle());
            editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_TEXT, params.getContentText());
            if (params.getRemoteViews() != null) {
                // RemoteViews cannot go into preferences directly, so its parcel bytes are stored
                // as Base64 without line breaks.
                Parcel parcel = Parcel.obtain();
                params.getRemoteViews().writeToParcel(parcel, 0);
                editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_REMOTE_VIEWS, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
                // The parcel goes back to the pool and must not be used after this.
                parcel.recycle();
            }
            if (params.getActionTextList() != null)
                editor.putString(HT_SHARED_PREFERENCE_NOTIFICATION_ACTION_LIST, gson.toJson(params.getActionTextList()));
        }
        editor.apply();
    }

    static Notification getForegroundNotification(Context context) {
        SharedPreferences preferences = getPreferences(context);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // An icon of 0 means the app declares no icon, so a system location icon is used instead.
        int defaultIcon = applicationInfo.icon != 0 ? applicationInfo.icon : android.R.drawable.ic_menu_mylocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on each build; a channel that already exists keeps the importance it was
            // first given.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location tracking", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // A null title falls back to the app's label from the package manager.
        String title = preferences.getString(HT_SHARED_PREFERENCE_NOTIFICATION_TITLE, null);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(preferences.getInt(HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_RES_ID, defaultIcon))
                .setContentTitle(title != null ? title : context.getPackageManager().getApplicationLabel(applicationInfo))
                .setContentText(preferences.getString(HT_SHARED_PREFERENCE_NOTIFICATION_TEXT, null));

        // Guarded by contains because a missing value would read as 0, which is not a usable
        // resource; the color is guarded the same way.
        if (preferences.contains(HT_SHARED_PREFERENCE_NOTIFICATION_LARGE_ICON_RES_ID))
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    preferences.getInt(HT_SHARED_PREFERENCE_NOTIFICATION_LARGE_ICON_RES_ID, 0)));
        if (preferences.contains(HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_BG_COLOR))
            builder.setColor(preferences.getInt(HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_BG_COLOR, 0));

        String remoteViews = preferences.getString(HT_SHARED_PREFERENCE_NOTIFICATION_REMOTE_VIEWS, null);
        if (remoteViews != null) {
            // Reverses setParams: Base64 to bytes, bytes into a parcel, then the position is reset
            // to 0, since unmarshall leaves it at the end and the read would otherwise find
            // nothing.
            byte[] bytes = Base64.decode(remoteViews, Base64.NO_WRAP);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            builder.setCustomContentView(RemoteViews.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }

        // Without a stored class, stored extras and action texts are ignored.
        String className = preferences.getString(HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_CLASS_NAME, null);
        if (className != null) {
            ArrayList<String> extras = getStringList(preferences, HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_EXTRAS);
            builder.setContentIntent(getPendingIntent(context, className, HT_SERVICE_NOTIFICATION_INTENT_TYPE_NOTIFICATION_CLICK, null, extras, 0));

            ArrayList<String> actionTexts = getStringList(preferences, HT_SHARED_PREFERENCE_NOTIFICATION_ACTION_LIST);
            // The null check in the loop condition covers a missing action list without a separate
            // branch.
            for (int i = 0; actionTexts != null && i < actionTexts.size(); i++) {
                // Request code 0 is the content click, so actions start at 1; e.g. texts "A" and
                // "B" get codes 1 and 2, and each click carries its own text.
                builder.addAction(0, actionTexts.get(i), getPendingIntent(context, className,
                        HT_SERVICE_NOTIFICATION_INTENT_TYPE_ACTION_CLICK, actionTexts.get(i), extras, i + 1));
            }
        }
        return builder.build();
    }

    private static ArrayList<String> getStringList(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, null);
        // Returns null when the key is absent; the anonymous TypeToken keeps the element type that
        // Gson needs to build an ArrayList of String.
        return json != null ? new Gson().<ArrayList<String>>fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType()) : null;
    }

    /**
     * Each request code gets its own PendingIntent, so actions do not overwrite each other's text.
     */
    private static PendingIntent getPendingIntent(Context context, String className, String intentType,
                                                  String actionText, ArrayList<String> extras, int requestCode) {
        // The activity is started from a notification rather than from an activity, so it is
        // opened in a new task; the type extra tells a notification click from an action click.
        Intent intent = new Intent().setClassName(context, className)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(HT_SERVICE_NOTIFICATION_INTENT_TYPE, intentType)
                .putStringArrayListExtra(HT_SERVICE_NOTIFICATION_INTENT_EXTRAS_LIST, extras);
        if (actionText != null)
            intent.putExtra(HT_SERVICE_NOTIFICATION_INTENT_ACTION_TEXT, actionText);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
        // so the latest extras and texts apply; FLAG_IMMUTABLE keeps the intent from being changed
        // by whoever sends it.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
