/*
 * Base for weather services: it holds the listener that subclasses report to, and declares the
 * start, network-state, refresh and GPS-location entry points they implement.
 */
package com.vallanix.jar.weather.service;

public abstract class WeatherService
{
    protected IWeatherServiceListener mListener;

    public WeatherService(IWeatherServiceListener l)
    {
        mListener = l;
    }


    abstract public void start();

    public abstract void notifyNetConnect();

    public abstract void notifyNetDisConnect(); 
    
    public abstract void notifyRefreshData(); 
    
    /**
     *启动GPS定位获取
     */
    public abstract void startGpsLocation();
}
