/*
 * Checks a city page's content and controls. Each value on the page is compared with the stored
 * answer from the forecast server, converted into the units the settings pick. The page's overflow
 * menu is used to delete cities one at a time. Expected strings are worked out here from the model
 * with the formulas the page should apply, so any change to rounding or unit conversion on the
 * page must be made here as well.
 */
package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherFragmentTest extends AppTest {

    @Test
    public void pageShowsTheAnswerInMetricUnits() throws Exception {
        WeatherModel model = storeCity("porto", "Porto", 41.15, -8.61);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(activity, 0);

        assertEquals("Porto, Country of Porto", text(page, R.id.tv_location));
        assertEquals(model.currentWeather.summary, text(page, R.id.tv_summary));
        assertEquals(celsius(model.currentWeather.currentTemperature), text(page, R.id.tv_curr_temp));
        assertEquals(celsius(model.currentWeather.feelsLike), text(page, R.id.tv_feels_like));
        assertEquals(celsius(model.dailyWeather.data.get(0).tempMax) + "/" + celsius(model.dailyWeather.data.get(0).tempMin),
                text(page, R.id.tv_max_min_temp));
        // Miles per hour to km/h: 10 mph × 1.609344 = 16.09, shown as "16 km/h".
        assertEquals(Math.round(model.currentWeather.windSpeed * 1.609344) + " km/h", text(page, R.id.tv_curr_wind));
        // Inches to millimetres: 0.1 in × 25.4 = 2.54, which rounds to "3 mm".
        assertEquals(Math.round(model.currentWeather.rainIntensity * 25.4) + " mm", text(page, R.id.tv_rain_intensity));
        // A probability of 0.35 × 100 gives "35%".
        assertEquals(Math.round(model.currentWeather.rainProbability * 100) + "%", text(page, R.id.tv_rain_prob));
        // Hyphens in the answer's icon become underscores to form drawable names, so
        // partly-cloudy-day gives partly_cloudy_day_colored.
        String icon = model.currentWeather.icon.replace("-", "_");
        assertEquals(icon + "_colored", drawableName(((ImageView) page.findViewById(R.id.iv_curr_icon)).getDrawable()));
        // Every icon containing cloudy shares cloudy_bg, and sleet uses snow_bg; any other icon
        // uses its own name plus _bg, so rain gives rain_bg.
        assertEquals(icon.contains("cloudy") ? "cloudy_bg" : icon.contains("sleet") ? "snow_bg" : icon + "_bg",
                drawableName(page.findViewById(R.id.scrollView).getBackground()));
        // The GPS marker stays hidden for a city that was not added by location.
        assertEquals(View.GONE, page.findViewById(R.id.iv_gps).getVisibility());

        RecyclerView hourly = page.findViewById(R.id.rv_hourly);
        // Only 24 hourly rows are listed, even though an answer stores 48.
        assertEquals(24, hourly.getAdapter().getItemCount());
        assertEquals(celsius(model.hourlyWeather.data.get(0).temperature),
                text(hourly.getChildAt(0), R.id.tv_hour_temp));
        // The days after today: the first row is tomorrow.
        RecyclerView daily = page.findViewById(R.id.rv_daily);
        // With 8 days stored, 7 rows are expected, which also requires every row to be laid out on
        // the page.
        assertEquals(model.dailyWeather.data.size() - 1, daily.getChildCount());
        DailyDataModel tomorrow = model.dailyWeather.data.get(1);
        // unixDate is in seconds; multiplying by 1000 gives the milliseconds Date takes.
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date(tomorrow.unixDate * 1000)),
                text(daily.getChildAt(0), R.id.tv_day));
        assertEquals(tomorrow.weatherIcon.replace("-", "_"),
                drawableName(((ImageView) daily.getChildAt(0).findViewById(R.id.iv_day_weather_icon)).getDrawable()));
    }

    @Test
    public void settingsSwitchThePageToImperialUnits() throws Exception {
        WeatherModel model = storeCity("porto", "Porto", 41.15, -8.61);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each of the three list preferences starts at "0", the value under which the first test
        // saw metric units, and is switched to "1".
        for (int key : new int[]{R.string.key_temp_scale, R.string.key_wind_speed, R.string.key_precipitation}) {
            ListPreference preference = fragment.findPreference(settings.getString(key));
            assertEquals("0", preference.getValue());
            preference.setValue("1");
        }

        // A newly built MainActivity picks up the changed settings; in imperial units the page
        // shows the answer's raw values, only rounded.
        View page = page(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        assertEquals(Math.round(model.currentWeather.currentTemperature) + "\u00B0", text(page, R.id.tv_curr_temp));
        assertEquals(Math.round(model.currentWeather.windSpeed) + " mph", text(page, R.id.tv_curr_wind));
        assertEquals(Math.round(model.currentWeather.rainIntensity) + " in", text(page, R.id.tv_rain_intensity));
    }

    @Test
    public void overflowMenuDeletesTheCity() throws Exception {
        storeCity("porto", "Porto", 41.15, -8.61);
        storeCity("oslo", "Oslo", 59.91, 10.75);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);

        // Deleting page 0 removes Porto, so Oslo becomes tab 0 and page 0, and porto's city row
        // leaves the database.
        delete(page(activity, 0));
        assertEquals(1, tabs.getTabCount());
        assertEquals("Oslo", tabs.getTabAt(0).getText().toString());
        assertEquals(0, new DbHelper(app).getCityByCityId("porto").getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());

        // Deleting the last city leaves no tab and brings the no-city message back.
        delete(page(activity, 0));
        assertEquals(0, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());
    }

    private static void delete(View page) {
        page.findViewById(R.id.ib_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the delete item, which is what
        // tapping that item does.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_city));
    }

    private String drawableName(Drawable drawable) {
        // Robolectric records the resource id each drawable was created from; its entry name is
        // the drawable's file name.
        return app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
