/*
 * Shared integer codes and a table of weather condition names. Result, event and GPS-state codes
 * form separate groups whose values overlap. WEATHER_SUCCESS, WEATHER_DATA_CHANGE and
 * NO_GPS_LOCATION are all 0, so a value means something only within its own group.
 */
package com.vallanix.jar.weather.utils;

public class WeatherConst {

    public static final String MOCULE_TAG = "VallanixWeather_Release_20230111";

    public static final int WEATHER_PARAMETER_ERROR = -1;
    public static final int WEATHER_SUCCESS = 0;

    //数据改变
    public static final int WEATHER_DATA_CHANGE = 0;
    public static final int WEATHER_NETWORK_DISCONNECT = 1;
    public static final int WEATHER_NETWORK_CONNECT = 2;
    public static final int WEATHER_REFRESH_DATA = 3;
    public static final int WEATHER_CURDATA_NOTIFY = 4;
    public static final int WEATHER_LOCATION_FAILED = 5;
    /**
     * GPS-state codes restart at 0 and reuse values from the event codes above.
     */
    public static final int NO_GPS_LOCATION = 0;
    public static final int HAVE_GPS_LOCATION = 1;
    public static final int NO_SUPPORT_GPS_LOCATION = 2;

    /**
     * Holds 45 entries at indices 0 to 44. Index 0 is the placeholder "UNKOWN", spelled as shown,
     * and the rest run from 晴 (clear) to 小到中雪 (light to moderate snow). Any index outside 0 to 44
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] WEATHERARRAY = new String[]{
            "UNKOWN",
            "晴",
            "大部晴朗",
            "多云",
            "少云",
            "阴",
            "阵雨",
            "局部阵雨",
            "小阵雨",
            "强阵雨",
            "阵雪",
            "小阵雪",
            "雾",
            "冻雾",
            "沙尘暴",
            "浮尘",
            "尘卷风",
            "扬沙",
            "强沙尘暴",
            "霾",
            "雷阵雨",
            "雷电",
            "雷暴",
            "雷阵雨伴有冰雹",
            "冰雹",
            "冰针",
            "冰粒",
            "雨夹雪",
            "小雨",
            "中雨",
            "大雨",
            "暴雨",
            "大暴雨",
            "特大暴雨",
            "小雪",
            "中雪",
            "大雪",
            "暴雪",
            "冻雨",
            "雪",
            "雨",
            "小到中雨",
            "中到大雨",
            "大到暴雨",
            "小到中雪",
    };
}
