/*
 * Base class for the app's Robolectric tests. Before each test it starts the local forecast server
 * once, points weather.base.url at it, and clears the startup and WorkManager singletons so that
 * the startup provider can bring them up again. The helpers fetch real answers from that server to
 * store as cities, read the named preferences that hold the update time, find views on pager pages
 * and the snackbar, turn Fahrenheit into the Celsius text the pages show, and run the main looper
 * until asynchronous answers arrive.
 */
package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.viewpager.widget.ViewPager;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import forecast.ForecastServer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Plays Android's part at process start (the startup provider brings up WorkManager) and points
 * the app at the forecast stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so the server started by the first test is reused by every later test in the same
     * JVM; its real port is read back from getAddress.
     */
    static HttpServer server;
    Application app;

    @Before
    public void startProcess() throws Exception {
        if (server == null) server = ForecastServer.start(0);
        // Set again before every test because some tests redirect it to port 1, and not all of
        // them restore it.
        System.setProperty("weather.base.url", "http://localhost:" + server.getAddress().getPort() + "/");
        app = RuntimeEnvironment.getApplication();
        // A new process has started nothing yet; the sandbox keeps the last test's singletons.
        clear(AppInitializer.class, "sInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        Trackers.setInstance(null);
        // Runs only after the fields are cleared, so that AppInitializer and WorkManager build new
        // instances instead of finding the previous test's ones.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    /**
     * Nulls a private static field through reflection; if the library renames the field,
     * getDeclaredField throws and every test fails in setup.
     */
    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The stand-in's answer for a place, stored as the app stores a new city. */
    WeatherModel storeCity(String id, String name, double lat, double lng) throws Exception {
        WeatherModel model = answer(id, name, lat, lng);
        new DbHelper(app).createCity(model);
        return model;
    }

    /**
     * Calls the forecast server synchronously with a fixed key and English, then sets the given id
     * and name on the answer and a made-up country, "Country of " plus the name.
     */
    static WeatherModel answer(String id, String name, double lat, double lng) throws Exception {
        WeatherModel model = new Retrofit.Builder().baseUrl(System.getProperty("weather.base.url"))
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(WeatherAPI.class).getWeather("key", lat, lng, "en").execute().body();
        model.id = id;
        model.cityName = name;
        model.countryName = "Country of " + name;
        return model;
    }

    /** A city whose stored forecast and update time are marked as old. */
    void storeOldCity(String id, String name, double lat, double lng) throws Exception {
        WeatherModel model = answer(id, name, lat, lng);
        // 999 marks the stored current temperature, so assertRewritten can tell the old row from a
        // new one.
        model.currentWeather.currentTemperature = 999;
        new DbHelper(app).createCity(model);
        prefs().edit().putString(app.getString(R.string.key_updated_time), "old").commit();
    }

    /** The city's old forecast is replaced by one whole new answer. */
    void assertRewritten(String city) {
        Cursor current = new DbHelper(app).getCurrWeatherByCity(city);
        assertEquals(1, current.getCount());
        current.moveToFirst();
        // A delta of 0 makes this an exact float comparison against 999.
        assertNotEquals(999f, current.getFloat(current.getColumnIndex("temperature")), 0);
        assertEquals(8, new DbHelper(app).getDailyWeatherByCity(city).getCount());
        // One whole answer is expected to store 8 daily and 48 hourly rows for the city.
        assertEquals(48, new DbHelper(app).getHourlyWeatherByCity(city).getCount());
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the app's named preference file, not the default
        // preferences that the settings use.
        return app.getSharedPreferences(app.getString(R.string.prefs_name), 0);
    }

    String updateTime() {
        return prefs().getString(app.getString(R.string.key_updated_time), null);
    }

    static View page(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((WeatherFragmentPagerAdapter) pager.getAdapter()).getFragments().get(position).getView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar shown, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String celsius(float fahrenheit) {
        // 50°F gives (50 - 32) / 1.8 = 10, so "10°"; Math.round rounds to the nearest whole
        // degree.
        return Math.round((fahrenheit - 32) / 1.8) + "\u00B0";
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds, before the final
        // assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
