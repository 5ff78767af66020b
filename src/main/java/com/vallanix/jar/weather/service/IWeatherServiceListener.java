/*
 * Callbacks through which a weather service reports weather data, location status and coordinates.
 */
package com.vallanix.jar.weather.service;

public interface IWeatherServiceListener
{
    public void onWeatherChange(WeatherServiceData data);
    public void onLocationChange(int status);
    public void onNotifyCurWeather(WeatherServiceData data);
    public void onNetGpsNotify(String lon, String lat, String altitude);
}
