/*
 * Fetches weather for the device's position from a signed HTTP service and pushes the results to
 * the IWeatherServiceListener. notifyNetConnect starts location tracking and an hourly scheduled
 * fetch, and notifyNetDisConnect stops both. notifyRefreshData runs one extra fetch that also
 * reports through onNotifyCurWeather. A fetch reads the GPS position or, when GPS is off, the
 * coordinates held by WeatherManager. It then calls the current-weather, daily-forecast and
 * air-quality endpoints in turn, each signed with HMAC-SHA256, and merges their JSON into one
 * WeatherServiceData. One monitor, weatherDataLock, guards the positions, the GPS flag and the
 * last sent record, and it is held for a whole fetch, so location updates made meanwhile wait
 * until the fetch ends.
 */
package com.vallanix.jar.weather.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vallanix.jar.weather.client.WeatherManager;
import com.vallanix.jar.weather.utils.WeatherConst;
import com.vallanix.jar.weather.utils.WeatherUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherVallanixService extends WeatherService
{
    private final static String TAG = WeatherVallanixService.class.getSimpleName();
    /**
     * Runs the hourly fetch; notifyNetConnect replaces it with a single-thread scheduler, and
     * notifyNetDisConnect shuts it down and sets it to null.
     */
    private ScheduledExecutorService pool = Executors.newScheduledThreadPool(5);

    /**
     * Device and app values are sent as query parameters on every request and are part of the
     * signed string; mKey is also the HMAC key.
     */
    private String mSn;
    private String mDeviceModel;
    private String mOsType;
    private String mAppId;
    private String mKey;
    /**
     * Last record passed to onWeatherChange; a fetch reports again only when its new record is not
     * equal to this one. It is cleared on disconnect.
     */
    private WeatherServiceData mCurrentWeatherdata;
    /**
     * Private monitor guarding mCurrentWeatherdata, both location records and mEnableGps; each
     * fetch holds it from the location lookup to the notification.
     */
    private Object weatherDataLock = new String();

    /**
     * Milliseconds notifyNetDisConnect waits for a running fetch before forcing the pool down.
     */
    private final long awaitTime = 500;

    /**
     * True from notifyNetConnect until notifyNetDisConnect; repeated connect or disconnect calls
     * check it and return at once.
     */
    private volatile boolean netDisConnected = false;

    public WeatherVallanixService(String sn, String deviceModel, String osType, String appid, String key, IWeatherServiceListener l)
    {
        super(l);
        mSn = sn;
        mDeviceModel = deviceModel;
        mOsType = osType;
        mAppId = appid;
        mKey = key;
    }

    /**
     * Does nothing; location tracking and fetching begin with notifyNetConnect or
     * startGpsLocation.
     */
    @Override
    public void start()
    {
    }
    public static Map<String, Integer> mMap;

    /**
     * Receives the GPS updates registered in startLocationManager. Each callback hands its work to
     * another thread, so the callback returns at once even while a fetch holds weatherDataLock.
     */
    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(@NonNull Location location)
        {
            // This callback thread does not hold the lock, so applyLocationUpdate runs the update
            // on a new thread.
            updateLocation(location);
        }

        @Override
        public void onProviderEnabled(@NonNull String provider)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(weatherDataLock)
                    {
                        // From now on the next fetch uses the GPS record mCurrentLocation.
                        mEnableGps = true;
                    }
                }
            }).start();
        }

        @Override
        public void onProviderDisabled(@NonNull String provider)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(weatherDataLock)
                    {
                        // With GPS off, fetches switch to mNetCurrentLocation, so that record is
                        // refreshed from WeatherManager right away.
                        mEnableGps = false;
                    }
                    getLngAndLatWithNetwork();
                }
            }).start();
        }
    };

    /**
     * Registers locationListener for GPS updates at most once per 3600000 ms (an hour) or 50000 m
     * (50 km), seeds mCurrentLocation from the last known fix, and reports one of three status
     * codes through onLocationChange. Without a GPS provider, or without a stored fix, the network
     * coordinates are loaded instead. The location calls need location permission; a
     * SecurityException is not caught here.
     */
    private void startLocationManager()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " startLocationManager() begin");

        // Holding the lock makes updateLocation run inline, so the position is set before this
        // method returns and before the first scheduled fetch.
        synchronized(weatherDataLock)
        {
            Context context = WeatherUtils.getmContext();
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            String locationProvider = null;
            // getProviders(true) lists only enabled providers, so GPS that is switched off is
            // treated the same as no GPS.
            List<String> providerList = locationManager.getProviders(true);
            if(providerList.contains(LocationManager.GPS_PROVIDER))
            {
                locationProvider = LocationManager.GPS_PROVIDER;
            }

            if(locationProvider != null)
            {
                // The last known fix is read before registering, so a stored position can be used
                // at once.
                Location location = locationManager.getLastKnownLocation(locationProvider);
                locationManager.requestLocationUpdates(locationProvider, 3600000, 50000.f, locationListener);
                if(location != null)
                {
                    mEnableGps = true;
                    updateLocation(location);
                    mListener.onLocationChange(WeatherConst.HAVE_GPS_LOCATION);
                }
                else
                {
                    // No stored fix: coordinates come from WeatherManager, while the GPS listener
                    // stays registered and switches fetches to GPS when a fix arrives.
                    getLngAndLatWithNetwork();
                    mListener.onLocationChange(WeatherConst.NO_GPS_LOCATION);
                }
            }
            else
            {
                getLngAndLatWithNetwork();
                mListener.onLocationChange(WeatherConst.NO_SUPPORT_GPS_LOCATION);
            }
        }
        Log.i("VehicleWeather_Release_20230111", TAG + " startLocationManager() end");
    }

    @Override
    public void startGpsLocation()
    {
        startLocationManager();
    }
    
    /**
     * Copies the coordinates WeatherManager currently holds into mNetCurrentLocation; the copy
     * runs inline when the caller holds weatherDataLock, otherwise on a new thread.
     */
    private void getLngAndLatWithNetwork()
    {
        String lon = WeatherManager.getmLongitude();
        String lat = WeatherManager.getmLatitude();
        String altitude = WeatherManager.getmAtitude();
        updateLocation(lon, lat, altitude);
    }

    /**
     * Scheduled fetch. A new record that is not equal to the last one is stored and sent through
     * onWeatherChange, and an equal one sends nothing. A failed fetch sends a "no location" record
     * with its other fields null on every run, even if the last one was the same.
     */
    private void getWeatherDataAndSend()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherDataAndSend() begin");
        synchronized(weatherDataLock)
        {
            WeatherServiceData data = getWeatherInfo();
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherDataAndSend() data = " + data);
            if(data != null && !data.equals(mCurrentWeatherdata))
            {
                mCurrentWeatherdata = data;
                mListener.onWeatherChange(mCurrentWeatherdata);
            }
            else if(data == null)
            {
                mCurrentWeatherdata = new WeatherServiceData("no location", null, null, null, null);
                mListener.onWeatherChange(mCurrentWeatherdata);
            }
        }
        Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherDataAndSend() end");
    }

    /**
     * On-demand fetch like getWeatherDataAndSend, but onWeatherChange fires only on a change, for
     * the "no location" record as well. onNotifyCurWeather always receives the result.
     */
    private void getCurWeatherDataAndSend()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " getCurWeatherDataAndSend() begin");
        synchronized(weatherDataLock)
        {
            WeatherServiceData data = getWeatherInfo();
            if(data != null)
            {
                if(!data.equals(mCurrentWeatherdata))
                {
                    mCurrentWeatherdata = data;
                    mListener.onWeatherChange(mCurrentWeatherdata);
                }
                mListener.onNotifyCurWeather(data);
            }
            else
            {
                WeatherServiceData weatherdata = new WeatherServiceData("no location", null, null, null, null);
                if(!weatherdata.equals(mCurrentWeatherdata))
                {
                    mCurrentWeatherdata = weatherdata;
                    mListener.onWeatherChange(mCurrentWeatherdata);
                }
                mListener.onNotifyCurWeather(weatherdata);
            }
        }
        Log.i("VehicleWeather_Release_20230111", TAG + " getCurWeatherDataAndSend() end");
    }

    /**
     * Starts GPS and the hourly schedule once; later calls return until notifyNetDisConnect resets
     * the flag.
     */
    @Override
    public void notifyNetConnect()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetConnect() begin");
        if(netDisConnected)
        {
            return;
        }

        // Set before the work below, so a second call made after this point returns early.
        netDisConnected = true;
        startLocationManager();

        // Each connect gets its own single-thread scheduler, because notifyNetDisConnect shuts the
        // previous one down and nulls the field.
        pool = Executors.newScheduledThreadPool(1);
        // An initial delay of 0 fetches at once, then every 3600 s; at a fixed rate a run that
        // overruns delays the next one, and runs never overlap.
        pool.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("VehicleWeather_Release_20230111", TAG + " thread run");
                getWeatherDataAndSend();
                Log.i("VehicleWeather_Release_20230111", TAG + " thread run end");
            }
        }, 0, 3600, TimeUnit.SECONDS);

        Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetConnect() end");
    }

    /**
     * Undoes notifyNetConnect: removes the GPS listener, stops the scheduler and forgets the last
     * record. Returns at once if not started.
     */
    @Override
    public void notifyNetDisConnect()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetDisConnect() begin");
        if(!netDisConnected)
        {
            return;
        }

        netDisConnected = false;

        LocationManager locationManager = (LocationManager)WeatherUtils.getmContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);

        if(pool == null)
        {
            return;
        }
        try
        {
            // shutdown stops further hourly runs but lets a fetch in progress continue.
            pool.shutdown();
            // 等待500ms执行结束，否则强制关闭
            if(!pool.awaitTermination(awaitTime, TimeUnit.MILLISECONDS))
            {
                // shutdownNow interrupts the thread still running a fetch.
                pool.shutdownNow();
            }
        }
        catch(InterruptedException e)
        {
            pool.shutdownNow();
            Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetConnect() InterruptedException happened e = " + e.toString());
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetConnect() Exception happened e = " + e.toString());
        }
        pool = null;
        // Cleared so the first fetch after reconnecting is always reported, even when the weather
        // is unchanged.
        mCurrentWeatherdata = null;
        Log.i("VehicleWeather_Release_20230111", TAG + " notifyNetDisConnect() end");
    }

    /**
     * Runs three requests in order: current weather, whose parse creates the record, then the
     * daily forecast and air quality, which add to it; then the coordinates are copied in. Returns
     * null when there is no position, the first request fails or does not parse, the forecast step
     * returns null, or anything throws. Callers hold weatherDataLock, so the position cannot
     * change during the fetch.
     */
    private WeatherServiceData getWeatherInfo()
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherInfo() begin");
        long currentTime = System.currentTimeMillis();
        LocationInfo locationInfo = getCurrentLocation();
        if(locationInfo == null)
        {
            return null;
        }
        String location = locationInfo.getLocationInfo();
        if(location == null)
        {
            return null;
        }
        // The signature covers this exact timestamp and location, so the same values must go into
        // the URL.
        String signData = getSignData(currentTime, location);
        // location has the form "lat:lon", for example "31.2:121.5".
        String url =
            mNetAddress + "?app_id=" + mAppId + "&device_id=" + mSn + "&device_model=" + mDeviceModel + "&os_type=" + mOsType + "&timestamp=" + currentTime +
                "&location=" + location + "&sign=" + signData;

        Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherInfo() url = " + url);

        WeatherServiceData weatherdata = null;
        HttpClient httpClient = new DefaultHttpClient();

        try
        {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherInfo() url = " + url + " responseStatusCode = " + responseStatusCode);

            // Any status other than 200 leaves weatherdata null, so the whole fetch yields null.
            if(responseStatusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = httpResponse.getEntity();
                String response = EntityUtils.toString(entity, "utf-8");
                weatherdata = parseResponseData(response);
                if(weatherdata != null)
                {
                    // The forecast and air-quality steps fill in the same record; each returns its
                    // input unchanged if its own request fails.
                    weatherdata = getWeatherTemp(weatherdata, location);
                    if(weatherdata != null)
                    {
                        weatherdata = getWeatherAqi(weatherdata, location);
                        // The coordinates are those of the location record used to build the
                        // requests.
                        weatherdata.setmLat(locationInfo.mLat);
                        weatherdata.setmLon(locationInfo.mLon);
                        weatherdata.setmAltitude(locationInfo.mAtitude);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherInfo() Exception = " + e.toString());
            return null;
        }
        return weatherdata;
    }


    /**
     * 获取温度信息
     * url: /v3/devices/cpsp/weather/forecast/daily
     * @param weather
     * @param location
     */
    private WeatherServiceData getWeatherTemp(WeatherServiceData weather, String location)
    {
        WeatherServiceData weatherdata = weather;

        // Each request gets its own timestamp and signature, so this call is signed separately
        // from the current-weather request.
        long curTime = System.currentTimeMillis();
        String signData = getSignData(curTime, location);

        String url = FORECAST_DAILY + "?app_id=" + mAppId + "&device_id=" + mSn + "&device_model=" + mDeviceModel + "&os_type=" + mOsType + "&timestamp=" + curTime +
            "&location=" + location + "&sign=" + signData;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try
        {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherTemp() url = " + url + " responseStatusCode = " + responseStatusCode);
            // On a non-200 status or an exception the record comes back as it was passed in,
            // without temperatures.
            if(responseStatusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = httpResponse.getEntity();
                String response = EntityUtils.toString(entity, "utf-8");
                weatherdata = parseResponseTemp(weather, response);
            }
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherInfo() Exception = " + e.toString());
        }
        return weatherdata;
    }


    /**
     *获取空气质量
     * url:/v3/devices/cpsp/weather/aqi
     * @param weather
     * @param location
     */
    private WeatherServiceData getWeatherAqi(WeatherServiceData weather, String location)
    {
        WeatherServiceData weatherdata = weather;

        // Signed with its own timestamp, as in getWeatherTemp; a failed request returns the record
        // without a PM2.5 value.
        long curTime = System.currentTimeMillis();
        String signData = getSignData(curTime, location);

        String url = WEATHERAQI + "?app_id=" + mAppId + "&device_id=" + mSn + "&device_model=" + mDeviceModel + "&os_type=" + mOsType + "&timestamp=" + curTime +
            "&location=" + location + "&sign=" + signData;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try
        {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherAqi() url = " + responseStatusCode);
            if(responseStatusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = httpResponse.getEntity();
                String response = EntityUtils.toString(entity, "utf-8");
                weatherdata = parseResponseAqi(weather, response);
            }
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " getWeatherAqi() Exception = " + e.toString());
        }
        return weatherdata;
    }

    /**
     * Reads data.location.name and data.aqi.pm25 and stores the PM2.5 value only when the name
     * matches the record's getmName(), so a reply for another place leaves the record as it was.
     * Returns null only for null input; a malformed reply returns the record unchanged.
     */
    private WeatherServiceData parseResponseAqi(WeatherServiceData weather, String data)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseAqi() begin data = " + data);
        if(data == null || weather == null)
        {
            return null;
        }

        JSONObject obj = null;
        try
        {
            obj = new JSONObject(data);
            if(obj == null)
            {
                return weather;
            }
            JSONObject dataObject = obj.getJSONObject("data");
            Iterator<String> stringIterator = dataObject.keys();
            String name = null;
            String pm = null;
            while(stringIterator.hasNext())
            {
                String key = stringIterator.next();
                Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseAqi() key = " + key);
                if("location".equals(key))
                {
                    JSONObject value = dataObject.getJSONObject(key);
                    // The values must be JSON strings: a number here throws a ClassCastException,
                    // which is caught below, and the record is returned unchanged.
                    name = (String)value.get("name");
                }
                else if("aqi".equals(key))
                {
                    JSONObject value = dataObject.getJSONObject(key);
                    pm = (String)value.get("pm25");

                }
            }

            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseAqi() name = " + name + " pm = " + pm);

            if(name != null && pm != null)
            {
                if(weather.getmName().equals(name))
                {
                    weather.setmPm(pm);
                }
            }
            return weather;
        }
        catch(JSONException e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseAqi() JSONException = " + e.toString());
            e.printStackTrace();
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseAqi() Exception = " + e.toString());
            e.printStackTrace();
        }
        return weather;
    }
    /**
     * Same scheme as parseResponseAqi: takes temp_day and temp_night from data.daily and sets both
     * only when all three values were found and the location name matches.
     */
    private WeatherServiceData parseResponseTemp(WeatherServiceData weather, String data)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseTemp() begin data = " + data);
        if(data == null || weather == null)
        {
            return null;
        }

        JSONObject obj = null;
        try
        {
            obj = new JSONObject(data);
            if(obj == null)
            {
                return weather;
            }
            JSONObject dataObject = obj.getJSONObject("data");
            Iterator<String> stringIterator = dataObject.keys();
            String name = null;
            String temp_day = null;
            String temp_night = null;
            while(stringIterator.hasNext())
            {
                String key = stringIterator.next();
                Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseTemp() key = " + key);
                if("location".equals(key))
                {
                    JSONObject value = dataObject.getJSONObject(key);
                    name = (String)value.get("name");
                }
                else if("daily".equals(key))
                {
                    JSONArray valueArray = dataObject.getJSONArray(key); //json数组
                    int size = valueArray.length();
                    if(size > 0)
                    {
                        // Uses the last entry of the array; with three days that is index 2.
                        JSONObject value = valueArray.getJSONObject(size - 1);
                        temp_day = (String)value.get("temp_day");
                        temp_night = (String)value.get("temp_night");
                    }
                }
            }

            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseTemp() name = " + name + " temp_day = " + temp_day + " temp_night = " + temp_night);

            if(name != null && temp_day != null && temp_night != null)
            {
                if(weather.getmName().equals(name))
                {
                    weather.setmTemp_Day(temp_day);
                    weather.setmTemp_Night(temp_night);
                }
            }
            return weather;
        }
        catch(JSONException e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseTemp() JSONException = " + e.toString());
            e.printStackTrace();
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseTemp() Exception = " + e.toString());
            e.printStackTrace();
        }
        return weather;
    }


    /**
     * Builds the record from data.location.name and the text, wind_dir, wind_level and temp fields
     * of data.now. All five must be present as strings. A missing value, a parse error or a
     * non-string value gives null, since weatherdata is still unset when the exception is caught.
     */
    private WeatherServiceData parseResponseData(String data)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseData() begin data = " + data);
        if(data == null)
        {
            return null;
        }

        WeatherServiceData weatherdata = null;
        JSONObject obj = null;
        try
        {
            obj = new JSONObject(data);
            if(obj == null)
            {
                return weatherdata;
            }
            JSONObject dataObject = obj.getJSONObject("data");
            Iterator<String> stringIterator = dataObject.keys();

            String name = null;
            String weatherText = null;
            String windDir = null;
            String windLevel = null;
            String temp = null;
            while(stringIterator.hasNext())
            {
                String key = stringIterator.next();
                Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseData() key = " + key);
                if("location".equals(key))
                {
                    JSONObject value = dataObject.getJSONObject(key);
                    name = (String)value.get("name");
                }
                else if("now".equals(key))
                {
                    JSONObject value = dataObject.getJSONObject(key);
                    weatherText = (String)value.get("text");
                    windDir = (String)value.get("wind_dir");
                    windLevel = (String)value.get("wind_level");
                    temp = (String)value.get("temp");
                }
            }

            Log.i("VehicleWeather_Release_20230111",
                TAG + " parseResponseData() weatherText = " + weatherText + " windDir = " + windDir + " name = " + name + " temp = " + temp);

            if(weatherText == null || windDir == null || windLevel == null || name == null || temp == null)
                return null;
            // Constructor argument order is text, wind direction, name, temperature, wind level.
            weatherdata = new WeatherServiceData(weatherText, windDir, name, temp, windLevel);
            return weatherdata;
        }
        catch(JSONException e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseData() JSONException = " + e.toString());
            e.printStackTrace();
        }
        catch(Exception e)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " parseResponseData() Exception = " + e.toString());
            e.printStackTrace();
        }
        return weatherdata;
    }

    /**
     * Copies a GPS fix into mCurrentLocation and marks GPS as in use. A null fix clears the
     * record, so fetches fail with "no location" until a new fix arrives.
     */
    private void updateLocation(Location location)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " updateLocation() begin location = " + location);

        applyLocationUpdate(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(weatherDataLock)
                {
                    if(location != null)
                    {
                        if(mCurrentLocation == null)
                        {
                            mCurrentLocation = new LocationInfo();
                        }
                        // The record is updated in place, with coordinates stored as decimal
                        // strings, so 121.5 becomes "121.5".
                        mCurrentLocation.mLon = String.valueOf(location.getLongitude());
                        mCurrentLocation.mLat = String.valueOf(location.getLatitude());
                        mCurrentLocation.mAtitude = String.valueOf(location.getAltitude());
                        mEnableGps = true;
                    }
                    else
                    {
                        mCurrentLocation = null;
                    }
                }
            }
        });
        // When the update went to a new thread, this log can still show the old record.
        Log.i("VehicleWeather_Release_20230111", TAG + " updateLocation() end  mCurrentLocation = " + mCurrentLocation);
    }

    /**
     * Stores network coordinates in mNetCurrentLocation. lon and lat must both be non-null or the
     * record is cleared, while altitude may be null. mEnableGps is not touched.
     */
    private void updateLocation(String lon, String lat, String altitude)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " updateLocation() begin lon = " + lon + " lat = " + lat + " altitude = " + altitude);

        applyLocationUpdate(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(weatherDataLock)
                {
                    if(lon != null && lat != null)
                    {
                        if(mNetCurrentLocation == null)
                        {
                            mNetCurrentLocation = new LocationInfo();
                        }
                        mNetCurrentLocation.mLat = lat;
                        mNetCurrentLocation.mLon = lon;
                        mNetCurrentLocation.mAtitude = altitude;
                        
                    }
                    else
                    {
                        mNetCurrentLocation = null;
                    }
                }
            }
        });
        Log.i("VehicleWeather_Release_20230111", TAG + " updateLocation() end  mNetCurrentLocation = " + mNetCurrentLocation);
    }

    /**
     * A caller that holds the lock (locating, or the fetch itself) updates at once, so that the fetch
     * reads the new position; others update on a thread of their own.
     */
    private void applyLocationUpdate(Runnable update)
    {
        if(Thread.holdsLock(weatherDataLock))
        {
            update.run();
        }
        else
        {
            // The new thread waits on weatherDataLock, so an update that arrives during a fetch
            // takes effect after that fetch ends.
            new Thread(update).start();
        }
    }

    /**
     * Positions from GPS and from WeatherManager, written only under weatherDataLock; both start
     * as empty records rather than null.
     */
    private volatile LocationInfo mCurrentLocation = new LocationInfo();
    private volatile LocationInfo mNetCurrentLocation = new LocationInfo();
    /**
     * Chooses which record getCurrentLocation returns; it is read and written only under
     * weatherDataLock.
     */
    private boolean mEnableGps = false;

    /**
     * With GPS in use, returns the live GPS record. Otherwise it first refreshes the network
     * record from WeatherManager, inline since the lock is held, and returns that. The result is
     * not a copy and is null if the chosen record was cleared.
     */
    private LocationInfo getCurrentLocation()
    {

        synchronized(weatherDataLock)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " getCurrentLocation()  mEnableGps = " + mEnableGps);
            if(mEnableGps) //如果使用了GPS
            {
                return mCurrentLocation;
            }
            else //网络获取的
            {
                getLngAndLatWithNetwork();
                return mNetCurrentLocation;
            }
        }
    }

    /**
     * Signs the query string with keys in alphabetical order (app_id, device_id, device_model,
     * location, os_type, timestamp), which differs from the URL order, with "&key=" plus mKey
     * appended. Returns null only for a null location or when hashing fails.
     */
    private String getSignData(long currentTime, String location)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " getSignData() begin currentTime = " + currentTime + " location= " + location);

        if(location == null)
        {
            return null;
        }
        String s = "app_id=" + mAppId + "&device_id=" + mSn + "&device_model=" + mDeviceModel + "&location=" + location + "&os_type=" + mOsType + "&timestamp=" + currentTime;

        Log.i("VehicleWeather_Release_20230111", TAG + " getSignData() s = " + s);

        String signData = sha256(s + "&key=" + mKey, mKey);

        if(signData != null)
        {
            Log.i("VehicleWeather_Release_20230111", TAG + " getSignData() signData = " + signData);
            return signData;
        }

        return null;
    }


    /**
     * Computes HMAC-SHA256 of message keyed by secret and returns the 32-byte result as 64
     * upper-case hex digits; returns null if any step throws.
     */
    private static String sha256(String message, String secret)
    {
        Log.i("VehicleWeather_Release_20230111", TAG + " sha256() begin");
        try
        {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            byte[] keyBytes = secret.getBytes(StandardCharsets.UTF_8);
            // 使用哈希算法
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            // 使用指定的字节数组对给定密钥进行初始化
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            hmacSha256.init(secretKey);
            // 完成 Mac 操作
            byte[] array = hmacSha256.doFinal(messageBytes);
            StringBuilder sb = new StringBuilder();
            for(byte item : array)
            {
                // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps two with a
                // leading zero: byte 0x0A gives 0x10A, "10a", then "0a"; byte -1 masks to 0xFF,
                // gives "1ff", then "ff".
                sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString().toUpperCase();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Endpoints for current weather, daily forecast and air quality; all three take the same
     * signed query parameters.
     */
    private static final String mNetAddress = "http://console.weather-platform.example/v3/devices/cpsp/weather/now";
    private static final String FORECAST_DAILY = "http://console.weather-platform.example/v3/devices/cpsp/weather/forecast/daily";
    private static final String WEATHERAQI = "http://console.weather-platform.example/v3/devices/cpsp/weather/aqi";

    /**
     * Runs one fetch on a new thread whether or not notifyNetConnect has started the schedule; it
     * waits for weatherDataLock if a scheduled fetch is running.
     */
    @Override
    public void notifyRefreshData()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                getCurWeatherDataAndSend();
            }
        }).start();
    }

    /**
     * A position held as decimal strings; as an inner class, each instance belongs to a
     * WeatherVallanixService.
     */
    public class LocationInfo
    {
        public String mLon;
        public String mLat;
        public String mAtitude;

        /**
         * Builds the location query value as latitude then longitude, so lat "31.2" and lon
         * "121.5" give "31.2:121.5"; null fields come out as the text "null".
         */
        public String getLocationInfo()
        {
            return mLat + ":" + mLon;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "lat = " + mLat + " lon = " + mLon + " altitude = " + mAtitude; 
        }
    }
}
