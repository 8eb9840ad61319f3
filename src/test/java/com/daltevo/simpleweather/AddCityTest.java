/*
 * Drives the two ways MainActivity adds a city under Robolectric: menu Search through the
 * autocomplete screen, and menu GPS through the location permission and the last known fix. Each
 * test starts from one stored city, Oslo, so an added city shows up as the second tab. Answers
 * come back asynchronously, so each step is followed by waitFor, which runs the main looper. The
 * geocoder shadow names the GPS place, and two tests point weather.base.url at a closed port so
 * that forecast requests fail.
 */
package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registering the shadow on the class applies it to every test here, so any
 * Geocoder.getFromLocation call returns the Matosinhos address.
 */
@Config(shadows = AddCityTest.PortugalGeocoder.class)
public class AddCityTest extends AppTest {

    /** The geocoder finds every location in Portugal; Robolectric's own finds nothing. */
    @Implements(Geocoder.class)
    public static class PortugalGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: every call gets the same single address,
            // with one locality and one country.
            Address address = new Address(Locale.UK);
            address.setLocality("Matosinhos");
            address.setCountryName("Portugal");
            return Collections.singletonList(address);
        }
    }

    private MainActivity activity;
    private TabLayout tabs;

    @Before
    public void openApp() throws Exception {
        // Oslo is stored before the activity is built, so the activity opens with one tab and the
        // tests expect the new city at index 1.
        storeCity("oslo", "Oslo", 59.91, 10.75);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tabs = activity.findViewById(R.id.tab_layout);
    }

    @Test
    public void searchAddsThePlaceOnce() throws Exception {
        search("Porto, 41.15, -8.61");
        waitFor(() -> tabs.getTabCount() == 2);

        assertEquals("Porto", tabs.getTabAt(1).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        Cursor city = new DbHelper(app).getCityByCityId("Porto@41.15,-8.61");
        city.moveToFirst();
        assertEquals("Porto", city.getString(city.getColumnIndex("cityName")));
        assertEquals("Portugal", city.getString(city.getColumnIndex("countryName")));
        // Eight daily rows, the number of days in one answer from the forecast server.
        assertEquals(8, new DbHelper(app).getDailyWeatherByCity("Porto@41.15,-8.61").getCount());

        // Marking the update time as old gives the repeated search something to change, so waitFor
        // can tell when its answer has been stored.
        prefs().edit().putString(app.getString(R.string.key_updated_time), "old").commit();
        search("Porto, 41.15, -8.61");
        waitFor(() -> !"old".equals(updateTime()));
        // A second search for the same place adds no tab and no city row.
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, new DbHelper(app).getCities().getCount());
    }

    @Test
    public void unreadableSearchShowsAnError() throws Exception {
        // A bare name with no coordinates can't be read, so an error snackbar appears and no tab
        // is added.
        search("Porto");
        waitFor(() -> snackbar(activity) != null);

        assertEquals(activity.getString(R.string.generic_error), snackbar(activity));
        assertEquals(1, tabs.getTabCount());
    }

    @Test
    public void currentLocationAddsAGpsTab() throws Exception {
        knownFix();

        // The user is asked for the permission and grants it.
        shadowOf(activity).clickMenuItem(R.id.menu_gps);
        // Clicking the menu item makes the activity ask for the permission; the test answers with
        // the same request code and permissions, as the system does after the user grants it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> tabs.getTabCount() == 2);

        assertEquals(activity.getString(R.string.tab_gps_title), tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.iv_gps).getVisibility());
        // The GPS city is stored exactly once, under the key_current_location id.
        assertEquals(1, new DbHelper(app).getCityByCityId(activity.getString(R.string.key_current_location)).getCount());
    }

    @Test
    public void failedSearchLendsItsNameToNoOtherCity() throws Exception {
        String forecasts = System.getProperty("weather.base.url");
        // Nothing listens on port 1, so the search's forecast request fails; the saved URL is put
        // back before the GPS request, which must succeed.
        System.setProperty("weather.base.url", "http://localhost:1/");
        search("Porto, 41.15, -8.61");
        waitFor(() -> snackbar(activity) != null);
        System.setProperty("weather.base.url", forecasts);

        knownFix();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).clickMenuItem(R.id.menu_gps);
        waitFor(() -> tabs.getTabCount() == 2);

        Cursor city = new DbHelper(app).getCityByCityId(activity.getString(R.string.key_current_location));
        city.moveToFirst();
        // The GPS city takes the geocoder's name, Matosinhos, and not the name Porto left behind
        // by the failed search.
        assertEquals("Matosinhos", city.getString(city.getColumnIndex("cityName")));
    }

    @Test
    public void noKnownLocationShowsLocationDisabled() throws Exception {
        // With the permission already granted, the click needs no permission result; no last known
        // fix has been set, so the activity reports that location is disabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        shadowOf(activity).clickMenuItem(R.id.menu_gps);
        waitFor(() -> snackbar(activity) != null);

        assertEquals(activity.getString(R.string.location_disabled), snackbar(activity));
        assertEquals(1, tabs.getTabCount());
    }

    private void knownFix() {
        // Only the GPS provider is given a last known location; a test that skips this call gets
        // the location disabled message instead.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.18);
        fix.setLongitude(-8.69);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Menu Search, the entry typed in the autocomplete stand-in, and its result handed back. */
    private void search(String entry) {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The intent that was started builds a real AutocompleteActivity; typing the entry and
        // pressing Done makes it finish with a result code and a result intent.
        AutocompleteActivity autocomplete = Robolectric.buildActivity(AutocompleteActivity.class, started.intent).setup().get();
        EditText field = autocomplete.findViewById(android.R.id.edit);
        field.setText(entry);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The result is handed back to MainActivity as if the autocomplete screen had returned it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(autocomplete).getResultCode(),
                shadowOf(autocomplete).getResultIntent());
    }
}
