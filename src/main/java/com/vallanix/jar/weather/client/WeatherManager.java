package com.vallanix.jar.weather.client;

/**
 * Holds the network position that the caller hands in; the service reads it when GPS has no fix.
 */
public class WeatherManager {
    /**
     * Static, so every service in the process reads the same position and the last setter wins. A
     * null latitude and longitude yields a no-location snapshot.
     */
    public static String mLongitude;
    public static String mLatitude;
    public static String mAtitude;

    public static void setmLongitude(String mLongitude) {
        WeatherManager.mLongitude = mLongitude;
    }

    public static void setmLatitude(String mLatitude) {
        WeatherManager.mLatitude = mLatitude;
    }

    public static void setmAtitude(String mAtitude) {
        WeatherManager.mAtitude = mAtitude;
    }

    public static String getmLongitude() {
        return mLongitude;
    }

    public static String getmLatitude() {
        return mLatitude;
    }

    public static String getmAtitude() {
        return mAtitude;
    }
}
