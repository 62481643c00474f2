/*
 * Names of the preference keys that MyService reads. For each alert type, on and off lengths are
 * torch times in milliseconds, and flash number is flashes per burst. Alert interval is minutes
 * between bursts, and flash time is the total number of bursts; calls have only on and off
 * lengths. safely_level is the battery threshold used while battery_mode is true. Any key that was
 * never stored reads back as 0 through PrefsManager.getInt.
 */
package lanvitra.mobi.ringingflashlight.prefs;

public class PrefKeys {
    public static String onLengthCallKey = "on_length_call";
    public static String offLengthCallKey = "off_length_call";

    public static String onLengthTextKey = "on_length_text";
    public static String offLengthTextKey = "off_length_text";
    public static String flashNumberTextKey = "flash_number_text";
    public static String alertIntervalTextKey = "alert_interval_text";
    public static String flashTimeTextKey = "flash_time_text";

    public static String onLengthMissedKey = "on_length_missed";
    public static String offLengthMissedKey = "off_length_missed";
    public static String flashNumberMissedKey = "flash_number_missed";
    public static String alertIntervalMissedKey = "alert_interval_missed";
    public static String flashTimeMissedKey = "flash_time_missed";

    public static String onLengthNotificationKey = "on_length_notification";
    public static String offLengthNotificationKey = "off_length_notification";
    public static String flashNumberNotificationKey = "flash_number_notification";
    public static String alertIntervalNotificationKey = "alert_interval_notification";
    public static String flashTimeNotificationKey = "flash_time_notification";

    public static String safelyLevelKey = "safely_level";
    public static String batteryModeKey = "battery_mode";
}
