package com.vallanix.jar.weather.service;

import static com.vallanix.jar.weather.PlatformStandIn.Callbacks.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.vallanix.jar.weather.PlatformStandIn;
import com.vallanix.jar.weather.client.WeatherManager;
import com.vallanix.jar.weather.utils.WeatherConst;
import com.vallanix.jar.weather.utils.WeatherUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's jobs, run as an app joins it, against the platform's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WeatherVallanixServiceTest {
    private LocationManager mLocationManager;
    private PlatformStandIn.Callbacks mCallbacks;
    private WeatherVallanixService mService;

    @BeforeClass
    public static void startPlatform() throws Exception {
        PlatformStandIn.start();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        PlatformStandIn.stop();
    }

    @Before
    public void joinService() {
        Context context = RuntimeEnvironment.getApplication();
        // WeatherUtils and WeatherManager keep static state across tests, so it is reset here. The
        // last test sets the position to null.
        WeatherUtils.setmContext(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // the network position is in Shanghai
        WeatherManager.setmLatitude("31.23");
        WeatherManager.setmLongitude("121.47");
        WeatherManager.setmAtitude("4");
        // New queues for each test, so a callback left over from an earlier test cannot satisfy
        // next.
        mCallbacks = new PlatformStandIn.Callbacks(false);
        mService = service(PlatformStandIn.KEY);
    }

    @After
    public void disconnect() {
        // Stops each test's service before the next test builds another.
        mService.notifyNetDisConnect();
    }

    private WeatherVallanixService service(String key) {
        return new WeatherVallanixService("SN0001", "V1", "android", PlatformStandIn.APP_ID, key, mCallbacks);
    }

    private void giveGpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(mLocationManager).simulateLocation(fix);
    }

    /** Location listeners update on a thread of their own: refresh until the station shows, for up to 5 seconds. */
    private WeatherServiceData refreshUntil(String station) throws InterruptedException {
        WeatherServiceData data = null;
        // Stops when the station matches or after 50 tries of 100 ms. The last snapshot is
        // returned even if it never matched, so the caller's assertion shows what came instead.
        // Each try also waits up to 20 seconds for a current-weather callback. If the Guangzhou
        // fix is picked up on the third refresh, the loop runs three times, taking about 300 ms
        // plus the answers.
        for (int i = 0; i < 50 && (data == null || !station.equals(data.getmName())); i++) {
            Thread.sleep(100);
            mService.notifyRefreshData();
            data = next(mCallbacks.mCurWeather);
        }
        return data;
    }

    private static void assertShanghai(WeatherServiceData data) {
        assertEquals("WeatherServiceData{mWeatherText='多云', mWind='东南风', mWindLevel='2', mName='上海', mTemp='14',"
                + " mTemp_Day='17', mTemp_Night='10', mPm='42'}", data.toString());
        assertEquals("31.23:121.47:4", data.getmLat() + ":" + data.getmLon() + ":" + data.getmAltitude());
    }

    private static void assertNoLocation(WeatherServiceData data) {
        // The test below expects this snapshot when a request is refused, when a request fails, or
        // when there is no position.
        assertEquals("WeatherServiceData{mWeatherText='no location', mWind='null', mWindLevel='null', mName='null',"
                + " mTemp='null', mTemp_Day='null', mTemp_Night='null', mPm='null'}", data.toString());
    }

    @Test
    public void connectReportsGpsStateThenMergedSnapshotOfNetworkPosition() throws Exception {
        mService.notifyNetConnect();
        assertEquals(WeatherConst.NO_GPS_LOCATION, (int) next(mCallbacks.mLocationStates));
        assertShanghai(next(mCallbacks.mWeatherChanges));
    }

    @Test
    public void refreshReportsCurrentWeatherAndNoChangeWhenSame() throws Exception {
        mService.notifyNetConnect();
        WeatherServiceData first = next(mCallbacks.mWeatherChanges);
        mService.notifyRefreshData();
        assertEquals(first, next(mCallbacks.mCurWeather));
        // Nothing changed between connect and refresh, so the service queued no second weather
        // change.
        assertTrue(mCallbacks.mWeatherChanges.isEmpty());
    }

    @Test
    public void gpsFixIsUsedAndFollowedAndSwitchingGpsOffFallsBackToNetworkPosition() throws Exception {
        mService.startGpsLocation();
        // Switching GPS on before any fix reports NO_GPS_LOCATION.
        assertEquals(WeatherConst.NO_GPS_LOCATION, (int) next(mCallbacks.mLocationStates));
        giveGpsFix(23.13, 113.26);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("23.13", refreshUntil("广州").getmLat());

        giveGpsFix(39.91, 116.40);
        // With a fix already present, switching GPS on again reports HAVE_GPS_LOCATION, and an
        // immediate refresh uses that fix.
        mService.startGpsLocation();
        assertEquals(WeatherConst.HAVE_GPS_LOCATION, (int) next(mCallbacks.mLocationStates));
        mService.notifyRefreshData();
        WeatherServiceData beijing = next(mCallbacks.mCurWeather);
        assertEquals("北京", beijing.getmName());
        assertEquals("39.91", beijing.getmLat());

        giveGpsFix(23.13, 113.26);
        shadowOf(Looper.getMainLooper()).idle();
        // A fix given after GPS is on still moves the weather, so updates are followed and not
        // read once.
        assertEquals("23.13", refreshUntil("广州").getmLat());

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        mService.startGpsLocation();
        // Once the GPS provider is disabled, GPS is reported as unsupported and refreshes fall
        // back to the network position.
        assertEquals(WeatherConst.NO_SUPPORT_GPS_LOCATION, (int) next(mCallbacks.mLocationStates));
        assertShanghai(refreshUntil("上海"));
    }

    @Test
    public void disconnectStopsUpdatesAndForgetsLastSnapshot() throws Exception {
        // Given before connecting, so the first snapshot is already Beijing.
        giveGpsFix(39.91, 116.40);
        mService.notifyNetConnect();
        WeatherServiceData first = next(mCallbacks.mWeatherChanges);
        assertEquals("北京", first.getmName());
        mService.notifyNetDisConnect();
        assertTrue(shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());

        mService.notifyNetConnect();
        // Unchanged weather gives no change callback while connected, so receiving one again here
        // shows that the disconnect dropped the last snapshot.
        assertEquals(first, next(mCallbacks.mWeatherChanges));
    }

    @Test
    public void refusedOrFailedRequestOrNoPositionGivesNoLocation() throws Exception {
        WeatherVallanixService wrongKey = service("not-the-key");
        wrongKey.notifyNetConnect();
        assertNoLocation(next(mCallbacks.mWeatherChanges));
        wrongKey.notifyNetDisConnect();

        // a space in the device model makes the request's address invalid
        WeatherVallanixService spacedModel = new WeatherVallanixService("SN0001", "V 1", "android", PlatformStandIn.APP_ID,
                PlatformStandIn.KEY, mCallbacks);
        spacedModel.notifyNetConnect();
        assertNoLocation(next(mCallbacks.mWeatherChanges));
        spacedModel.notifyNetDisConnect();

        // With no network position and no GPS fix, the service still reports a change, but it is
        // "no location".
        WeatherManager.setmLatitude(null);
        WeatherManager.setmLongitude(null);
        mService.notifyNetConnect();
        assertNoLocation(next(mCallbacks.mWeatherChanges));
    }
}
