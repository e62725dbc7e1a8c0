/*
 * Writes strings into the "widget" preferences file, with three fixed keys for the unit labels.
 */
package cn.torrozo.mmwatch.utils;

import android.content.Context;

/**
 * The widget's data and units, kept in shared preferences.
 */
public class SharedUtils {
    private static final String WIDGET = "widget";

    public static void setWidgetData(Context context, String key, String value) {
        // apply writes to disk in the background, but reads from this process see the new value at
        // once; a key that already exists is overwritten.
        context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void setWidgetUnitSteps(Context context, String unit) {
        setWidgetData(context, "unit_steps", unit);
    }

    public static void setWidgetUnitDistance(Context context, String unit) {
        setWidgetData(context, "unit_distance", unit);
    }

    public static void setWidgetUnitCalorie(Context context, String unit) {
        setWidgetData(context, "unit_calorie", unit);
    }
}
