/*
 * Both values come from the application's manifest entry: the theme resource id, and the label
 * resource read as a string.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;

/** The app's name and theme. */
public class AppResources {
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name, as the given theme's screens show it. */
    public static String getAppName(Context context, int themeId) {
        return context.getString(context.getApplicationInfo().labelRes);
    }
}
