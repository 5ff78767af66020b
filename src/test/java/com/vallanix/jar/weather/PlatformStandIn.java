package com.vallanix.jar.weather;

import com.vallanix.jar.weather.service.IWeatherServiceListener;
import com.vallanix.jar.weather.service.WeatherServiceData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the weather platform's stand-in (stubs/WeatherPlatform.java) and records the
 * service's callbacks, which come on the service's own threads.
 */
public class PlatformStandIn {
    public static final String APP_ID = "vallanix-demo";
    public static final String KEY = "demo-signing-key-2026";

    /**
     * Static, so a class-level hook can start the process once and stop it once.
     */
    private static Process sProcess;

    public static void start() throws IOException {
        // Uses the same Java installation as the tests. The relative source path means the working
        // directory must be the project root.
        String java = System.getProperty("java.home") + "/bin/java";
        // Passing a .java file to java runs it in single-file source mode. Merging stderr into
        // stdout makes a compile or bind error show up as the line read below.
        sProcess = new ProcessBuilder(java, "stubs/WeatherPlatform.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(sProcess.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"ready".equals(line)) {
            // Ends the process so a failed start does not leave it running.
            sProcess.destroy();
            throw new IOException("the stand-in did not start: " + line);
        }
    }

    public static void stop() throws InterruptedException {
        sProcess.destroy();
        // Waits for the exit so the next start can bind the same port again.
        sProcess.waitFor();
    }

    /**
     * The service calls these methods from its own threads. LinkedBlockingQueue is thread-safe and
     * unbounded, so add never blocks.
     */
    public static class Callbacks implements IWeatherServiceListener {
        public final BlockingQueue<WeatherServiceData> mWeatherChanges = new LinkedBlockingQueue<>();
        public final BlockingQueue<WeatherServiceData> mCurWeather = new LinkedBlockingQueue<>();
        public final BlockingQueue<Integer> mLocationStates = new LinkedBlockingQueue<>();
        private final boolean mPrint;

        public Callbacks(boolean print) {
            mPrint = print;
        }

        /** The next value of a queue, waiting up to 20 seconds for it. */
        public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
            // poll returns null on timeout. The queue cannot hold null, so null here always means
            // no value arrived.
            T value = queue.poll(20, TimeUnit.SECONDS);
            if (value == null) {
                throw new AssertionError("no callback within 20 seconds");
            }
            return value;
        }

        private void print(String what) {
            if (mPrint) {
                System.out.println(what);
            }
        }

        @Override
        public void onWeatherChange(WeatherServiceData data) {
            print("onWeatherChange " + data + " at " + data.getmLat() + ":" + data.getmLon());
            mWeatherChanges.add(data);
        }

        @Override
        public void onLocationChange(int status) {
            print("onLocationChange " + status);
            mLocationStates.add(status);
        }

        @Override
        public void onNotifyCurWeather(WeatherServiceData data) {
            print("onNotifyCurWeather " + data + " at " + data.getmLat() + ":" + data.getmLon());
            mCurWeather.add(data);
        }

        @Override
        public void onNetGpsNotify(String lon, String lat, String altitude) {
            // Only printed and never queued, so tests cannot wait on this callback.
            print("onNetGpsNotify " + lat + ":" + lon);
        }
    }
}
