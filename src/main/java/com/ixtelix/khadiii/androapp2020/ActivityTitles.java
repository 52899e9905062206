/*
 * Looks up a screen's title by its position in the activity_000_classes array. The lookup goes
 * through a string resource named after the class, and the app name is the fallback.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;

public class ActivityTitles {

    /**
     * The title of activity index (into activity_000_classes), from its "<Name>_activity_title"
     * string; the app's name for -1 or when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier returns 0 when no string of that name exists, which leads to the
            // app-name fallback.
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        }
        return context.getString(R.string.app_name);
    }
}
