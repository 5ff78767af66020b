/*
 * Mutable holder for one weather reading, with every value stored as a string. The constructor
 * fixes five core values, and setters add the day and night temperatures, mPm, mLat, mLon and
 * mAltitude later. equals, hashCode and toString all use the same eight fields. mLat, mLon and
 * mAltitude are left out of all three, so two readings that differ only in those count as one.
 */
package com.vallanix.jar.weather.service;

import androidx.annotation.Nullable;

import java.util.Objects;

public class WeatherServiceData {

    private String mWeatherText;
    private String mWind;
    private String mName;
    private String mTemp;
    private String mWindLevel;
    private String mTemp_Day;
    private String mTemp_Night;
    private String mPm;
    /**
     * These five fields have no setters, so they stay fixed after construction, and any argument
     * may be null.
     */
    public WeatherServiceData(String weatherText, String wind, String name, String temp, String wind_level){
        this.mWeatherText = weatherText;
        this.mWind = wind;
        this.mName = name;
        this.mTemp = temp;
        this.mWindLevel = wind_level;

    }

    /**
     * Day and night temperatures and mPm stay null until these setters run, and they still take
     * part in equals and hashCode as null.
     */
    public void setmTemp_Day(String mTemp_Day) {
        this.mTemp_Day = mTemp_Day;
    }

    public void setmTemp_Night(String mTemp_Night) {
        this.mTemp_Night = mTemp_Night;
    }

    public void setmPm(String mPm) {
        this.mPm = mPm;
    }

    public String getmTemp_Day() {
        return mTemp_Day;
    }

    public String getmTemp_Night() {
        return mTemp_Night;
    }

    public String getmPm() {
        return mPm;
    }

    public String getmWeatherText() {
        return mWeatherText;
    }

    public String getmWind() {
        return mWind;
    }

    public String getmName() {
        return mName;
    }

    public String getmTemp() {
        return mTemp;
    }

    public String getmWindLevel() {
        return mWindLevel;
    }

    /**
     * Compares fields in a fixed order and returns false at the first difference. For example, a
     * reading built with a null wind equals another only if that one's wind is also null.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj == null) {
            return false;
        }
        if (!(obj instanceof WeatherServiceData)){
            return false;
        }
        WeatherServiceData other = (WeatherServiceData) obj;

        // A field left unset (null) equals only an unset field.
        try {
            if(!Objects.equals(other.mWeatherText, this.mWeatherText)){
                return false;
            }
            if(!Objects.equals(other.mTemp, this.mTemp)){
                return false;
            }
            if(!Objects.equals(other.mName, this.mName)){
                return false;
            }
            if(!Objects.equals(other.mWind, this.mWind)){
                return false;
            }
            if(!Objects.equals(other.mWindLevel, this.mWindLevel)){
                return false;
            }
            if(!Objects.equals(other.mTemp_Day, this.mTemp_Day)){
                return false;
            }
            if(!Objects.equals(other.mTemp_Night, this.mTemp_Night)){
                return false;
            }
            if(!Objects.equals(other.mPm, this.mPm)){
                return false;
            }
        }catch (NullPointerException e){
            return false;
        }catch (Exception e){
            return false;
        }
        return  true;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal readings get equal hashes. Changing
     * mLat, mLon or mAltitude after putting a reading in a HashSet leaves its bucket unchanged.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mWeatherText, mTemp, mName, mWind, mWindLevel, mTemp_Day, mTemp_Night, mPm);
    }

    @Override
    public String toString() {
        return "WeatherServiceData{" +
                "mWeatherText='" + mWeatherText + '\'' +
                ", mWind='" + mWind + '\'' +
                ", mWindLevel='" + mWindLevel + '\'' +
                ", mName='" + mName + '\'' +
                ", mTemp='" + mTemp + '\'' +
                ", mTemp_Day='" + mTemp_Day + '\'' +
                ", mTemp_Night='" + mTemp_Night + '\'' +
                ", mPm='" + mPm + '\'' +
                '}';
    }
    /**
     * Location fields are set only through their setters and stay null until then.
     */
    private String mLat;
    private String mLon;
    private String mAltitude;
    public void setmLat(String mLat) {
        this.mLat = mLat;
    }

    public void setmLon(String mLon) {
        this.mLon = mLon;
    }

    public void setmAltitude(String mAltitude) {
        this.mAltitude = mAltitude;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLon() {
        return mLon;
    }

    public String getmAltitude() {
        return mAltitude;
    }
}
