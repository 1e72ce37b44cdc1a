/*
 * Collects the string keys shared across the transmitter code. They fall into three groups: keys
 * named as preference entries for driver, shift and notification settings; intent action names for
 * shift, task, trip, location-service and driver events; and the extra keys that carry ids with
 * those intents. Every value starts with io.dranetec.lib. The separator after it is a colon in
 * some values and a dot in others, and only the exact text matters. A sender and its receiver must
 * use the same constant, and changing a preference key's text leaves any value stored under the
 * old text unread.
 */
package io.dranetec.lib.transmitter.model;

public class TransmitterConstants {


    /**
     * Preference keys for the driver's live flag, the active shift id and the driver id.
     */
    public static final String HT_SHARED_PREFERENCES_IS_DRIVER_LIVE_KEY = "io.dranetec.lib:SharedPreferenceIsDriverLive";

    public static final String HT_SHARED_PREFERENCES_ACTIVE_SHIFT_ID_KEY = "io.dranetec.lib:SharedPreferenceActiveShiftID";

    public static final String HT_SHARED_PREFERENCE_DRIVER_ID_KEY = "io.dranetec.lib:SharedPreferenceDriverID";

    /**
     * This driver id has its own key, separate from the one above, so the two stored values can
     * differ.
     */
    public static final String HT_SHARED_PREFERENCE_POST_DATA_TASK_DRIVER_ID_KEY = "io.dranetec.lib:SharedPreferencePostDataTaskDriverID";

    public static final String HT_SHARED_PREFERENCE_PERIODIC_TASK_LAST_UPDATED_TIME = "io.dranetec.lib:SharedPreferencePeriodicTaskLastUpdatedTime";

    /**
     * From here to the action list, each key names one part of a notification's setup: intent
     * class and extras, large and small icon ids, icon background color, title, text, remote views
     * and actions. Each part is stored and read under its own key.
     */
    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_CLASS_NAME = "io.dranetec.lib:SharedPreferenceNotificationIntentClassName";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_INTENT_EXTRAS = "io.dranetec.lib:SharedPreferenceNotificationIntentExtras";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_LARGE_ICON_RES_ID = "io.dranetec.lib:SharedPreferenceNotificationLargeIconResId";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_RES_ID = "io.dranetec.lib:SharedPreferenceNotificationSmallIconResId";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_SMALL_ICON_BG_COLOR = "io.dranetec.lib:SharedPreferenceNotificationSmallIconBGColor";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_TITLE = "io.dranetec.lib:SharedPreferenceNotificationTitle";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_TEXT = "io.dranetec.lib:SharedPreferenceNotificationText";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_REMOTE_VIEWS = "io.dranetec.lib:SharedPreferenceNotificationRemoteViews";

    public static final String HT_SHARED_PREFERENCE_NOTIFICATION_ACTION_LIST = "io.dranetec.lib:SharedPreferenceNotificationActionList";

    public static final String HT_SDK_CONTROLS_KEY = "io.dranetec.lib:SDKControls";

    /**
     * Event actions start here. Each action is followed by the extra key or keys that carry its
     * ids.
     */
    public static final String HT_ON_SHIFT_ENDED_INTENT = "io.dranetec.lib:OnShiftEnded";

    public static final String HT_ON_SHIFT_ENDED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnShiftEndedDriverID";

    public static final String HT_ON_SHIFT_ENDING_FAILED_INTENT = "io.dranetec.lib:OnShiftEndingFailed";

    public static final String HT_ON_SHIFT_ENDING_FAILED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnShiftEndingFailedDriverID";

    public static final String HT_ON_TASK_STARTED_INTENT = "io.dranetec.lib:OnTaskStarted";

    public static final String HT_ON_TASK_STARTED_INTENT_EXTRA_TASK_ID = "io.dranetec.lib:OnTaskStartedTaskID";

    public static final String HT_ON_TASK_COMPLETED_INTENT = "io.dranetec.lib:OnTaskCompleted";

    public static final String HT_ON_TASK_COMPLETED_INTENT_EXTRA_TASK_ID = "io.dranetec.lib:OnTaskCompletedTaskID";

    public static final String HT_ON_TASK_START_FAILED_INTENT = "io.dranetec.lib:OnTaskStartFailed";

    public static final String HT_ON_TASK_START_FAILED_INTENT_EXTRA_TASK_ID = "io.dranetec.lib:OnTaskStartFailedTaskID";

    public static final String HT_ON_TASK_COMPLETION_FAILED_INTENT = "io.dranetec.lib:OnTaskCompletionFailed";

    /**
     * Despite its shorter name, this is the task-id extra for the completion-failed action just
     * above, and its text says so.
     */
    public static final String HT_ON_TASK_FAILED_INTENT_EXTRA_TASK_ID = "io.dranetec.lib:OnTaskCompletionFailedTaskID";

    public static final String HT_ON_TRIP_STARTED_INTENT = "io.dranetec.lib:OnTripStarted";

    public static final String HT_ON_TRIP_STARTED_INTENT_EXTRA_TRIP_ID = "io.dranetec.lib:OnTripStartedTripID";

    public static final String HT_ON_TRIP_STARTED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnTripStartedDriverID";

    /**
     * Trip events that concern several tasks carry a list of task ids under this key, not a single
     * id.
     */
    public static final String HT_ON_TRIP_STARTED_INTENT_EXTRA_TASK_ID_LIST = "io.dranetec.lib:OnTripStartedTaskIDList";

    public static final String HT_ON_TRIP_COMPLETED_INTENT = "io.dranetec.lib:OnTripCompleted";

    public static final String HT_ON_TRIP_COMPLETED_INTENT_EXTRA_TRIP_ID = "io.dranetec.lib:OnTripCompletedTripID";

    public static final String HT_ON_TRIP_COMPLETED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnTripCompletedDriverID";

    /**
     * A failed trip start carries a driver id and a task id list but no trip id, since no extra
     * key for one is defined.
     */
    public static final String HT_ON_TRIP_START_FAILED_INTENT = "io.dranetec.lib:OnTripStartFailed";

    public static final String HT_ON_TRIP_START_FAILED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnTripStartFailedDriverID";

    public static final String HT_ON_TRIP_START_FAILED_INTENT_EXTRA_TASK_ID_LIST = "io.dranetec.lib:OnTripStartFailedTaskIDList";

    public static final String HT_ON_TRIP_COMPLETION_FAILED_INTENT = "io.dranetec.lib:OnTripCompletionFailed";

    public static final String HT_ON_TRIP_COMPLETION_FAILED_INTENT_EXTRA_DRIVER_ID = "io.dranetec.lib:OnTripCompletionFailedDriverID";

    public static final String HT_ON_TRIP_COMPLETION_FAILED_INTENT_EXTRA_TRIP_ID = "io.dranetec.lib:OnTripCompletionFailedTripID";

    /**
     * These two action values begin with a lowercase on, unlike the actions above. A receiver must
     * match that exact case.
     */
    public static final String HT_ON_LOCATION_SERVICE_STARTED_INTENT = "io.dranetec.lib:onLocationServiceStartedIntent";

    public static final String HT_ON_DRIVER_NOT_ACTIVE_INTENT = "io.dranetec.lib:onDriverNotActiveIntent";

    /**
     * Extra key that tells which kind of notification intent arrived. The two values defined for
     * it follow after the action-text key.
     */
    public static final String HT_SERVICE_NOTIFICATION_INTENT_TYPE = "io.dranetec.lib.service_notification.intent_type";

    public static final String HT_SERVICE_NOTIFICATION_INTENT_ACTION_TEXT = "io.dranetec.lib.service_notification.intent.action_text";

    public static final String HT_SERVICE_NOTIFICATION_INTENT_TYPE_NOTIFICATION_CLICK = "io.dranetec.lib.intent_type.notification";

    public static final String HT_SERVICE_NOTIFICATION_INTENT_TYPE_ACTION_CLICK = "io.dranetec.lib.intent_type.action";

    public static final String HT_SERVICE_NOTIFICATION_INTENT_EXTRAS_LIST = "io.dranetec.lib.service_notification.intent.extras_list";

    /**
     * Current-location action. The two keys after it name the driver id and location extras.
     */
    public static final String HT_DRIVER_CURRENT_LOCATION_INTENT = "io.dranetec.lib.DriverCurrentLocationIntent";

    public static final String HT_DRIVER_ID_KEY = "io.dranetec.lib.DriverId";

    public static final String HT_DRIVER_CURRENT_LOCATION_KEY = "io.dranetec.lib.DriverCurrentLocation";

    /**
     * No extra key is defined here for the connection-successful action.
     */
    public static final String HT_DRIVER_CONNECTION_SUCCESSFUL_INTENT = "io.dranetec.lib.DriverConnectionSuccessfulIntent";
}
