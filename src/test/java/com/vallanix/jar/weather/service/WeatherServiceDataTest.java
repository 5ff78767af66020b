/*
 * Checks that WeatherServiceData equality covers the weather fields but not the position.
 * Snapshots that differ only in latitude are equal, while a different PM makes them unequal. A
 * null PM equals another null PM but not a set one.
 */
package com.vallanix.jar.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class WeatherServiceDataTest {
    private static WeatherServiceData snapshot(String lat, String pm) {
        WeatherServiceData data = new WeatherServiceData("晴", "北风", "北京", "5", "3");
        data.setmTemp_Day("9");
        data.setmTemp_Night("-3");
        data.setmPm(pm);
        data.setmLat(lat);
        return data;
    }

    @Test
    public void equalOverWeatherFieldsWhateverPositionAndWithFieldsLeftUnset() {
        assertEquals(snapshot("39.9", "35"), snapshot("40.1", "35"));
        assertNotEquals(snapshot("39.9", "35"), snapshot("39.9", "36"));
        WeatherServiceData noPm = snapshot("39.9", null);
        assertEquals(snapshot("40.1", null), noPm);
        assertNotEquals(noPm, snapshot("39.9", "35"));
    }
}
