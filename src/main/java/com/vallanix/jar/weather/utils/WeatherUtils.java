/*
 * Keeps one Context in a public static field shared process-wide, null until setmContext runs.
 */
package com.vallanix.jar.weather.utils;

import android.content.Context;

public class WeatherUtils {
    public static Context mContext;

    public static void setmContext(Context mContext) {
        WeatherUtils.mContext = mContext;
    }

    public static Context getmContext() {
        return mContext;
    }
}
