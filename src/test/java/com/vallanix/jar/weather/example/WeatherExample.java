package com.vallanix.jar.weather.example;

import static com.vallanix.jar.weather.PlatformStandIn.Callbacks.next;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.vallanix.jar.weather.PlatformStandIn;
import com.vallanix.jar.weather.client.WeatherManager;
import com.vallanix.jar.weather.service.WeatherVallanixService;
import com.vallanix.jar.weather.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The library as an app uses it, against the platform's stand-in:
 * mvn -q test -Dtest=WeatherExample
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherExample {
    @Test
    public void run() throws Exception {
        PlatformStandIn.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            WeatherUtils.setmContext(context);
            // the network position that the vehicle's connection reports: Shanghai
            WeatherManager.setmLatitude("31.23");
            WeatherManager.setmLongitude("121.47");
            WeatherManager.setmAtitude("4");

            PlatformStandIn.Callbacks callbacks = new PlatformStandIn.Callbacks(true);
            WeatherVallanixService service = new WeatherVallanixService("SN0001", "V1", "android",
                    PlatformStandIn.APP_ID, PlatformStandIn.KEY, callbacks);
            service.start();
            service.notifyNetConnect();
            // After connecting, the service test expects a location state first (NO_GPS_LOCATION
            // here) and then a weather change.
            next(callbacks.mLocationStates);
            next(callbacks.mWeatherChanges);
            service.notifyRefreshData();
            next(callbacks.mCurWeather);

            // a GPS fix in Beijing
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.91);
            fix.setLongitude(116.40);
            fix.setAltitude(44);
            // The fix is given before startGpsLocation. In the service test this order yields
            // HAVE_GPS_LOCATION, while switching GPS on with no fix yields NO_GPS_LOCATION.
            Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            service.startGpsLocation();
            next(callbacks.mLocationStates);
            service.notifyRefreshData();
            next(callbacks.mCurWeather);
            // The service test expects disconnecting to remove every location listener.
            service.notifyNetDisConnect();
        } finally {
            PlatformStandIn.stop();
        }
    }
}
