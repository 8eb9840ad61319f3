/*
 * Main screen that shows one pager tab per stored city, lets the user add cities through Places
 * autocomplete or the device location, and refreshes their weather. A refresh runs as a batch.
 * refreshData asks MainController to refetch every stored city, and each result arrives in
 * onSuccess. Only when the received count equals the expected count are the database rows replaced
 * and the pager rebuilt. MainController holds both counters, refreshWeatherUI resets the expected
 * count to the number of stored cities, and onCreate also schedules a background refresh with
 * WorkManager.
 */
package com.daltevo.simpleweather;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements RetrofitConfig.RetroFitWeatherCallBack,
        WeatherFragment.WeatherFragCallBack {

    /**
     * Weather models received in the current batch; refreshData replaces it with an empty list,
     * and onSuccess writes it to the database once the batch is complete.
     */
    private List<WeatherModel> updatedData;
    private DbHelper dbHelper;
    private MainController controller;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView tvNoCityMessage;
    /**
     * Index of the selected tab, kept by the page listener and overwritten when a city is added;
     * onSuccess passes it to setCurrentItem after the batch is stored.
     */
    private int currentTabPos = 0;
    /**
     * Name and ID of the place last picked in autocomplete; onSuccess uses the name only for the
     * model whose ID matches, then clears the name.
     */
    private String placeName;
    private String placeId;
    private SharedPreferences pref;
    private ProgressBar progressBar;
    /**
     * These request codes route the autocomplete result and the permission result back to their
     * handlers below.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 1;
    private static final int FINE_LOCATION_REQUEST_CODE = 2;
    //TODO put API key
    private static final String PLACES_API = "YOUR_PLACES_API_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        controller = new MainController(this);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        progressBar = findViewById(R.id.pb_main);
        tvNoCityMessage = findViewById(R.id.tv_no_city_message);

        dbHelper = new DbHelper(this);
        pref = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);

        // The views and controller must exist before this call, because it reads the database
        // through the controller and fills the pager and labels.
        refreshWeatherUI();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTabPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Enqueued on every create; the unique name with KEEP leaves an existing schedule in place
        // instead of restarting it.
        periodicRequest();
    }

    /**
     * Toggles the refresh indicator inside every fragment the pager adapter holds; the activity's
     * own progressBar is handled separately in refreshData. Each fragment is cast to
     * WeatherFragment, so the adapter must hold only that type.
     */
    private void showProgressBar(boolean show) {
        WeatherFragmentPagerAdapter adapter = (WeatherFragmentPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            List<Fragment> fragments = adapter.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                WeatherFragment fragment = (WeatherFragment) fragments.get(i);
                fragment.setRefreshVisibility(show);
            }
        }
    }

    /**
     * Static so code outside this activity can record a refresh time. The pattern gives the
     * abbreviated month, the day and 24-hour time; its leading space separates it from the label
     * text it is appended to in setUpdateTime.
     */
    static void saveUpdateTime(Context context) {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat(" MMM d H:mm", Locale.getDefault());
        String formattedDate = format.format(date);

        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.prefs_name), MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.key_updated_time), formattedDate);
        editor.apply();
    }

    /**
     * Returns an empty string until a refresh time has been saved.
     */
    private String loadUpdateTime() {
        return pref.getString(getString(R.string.key_updated_time), "");
    }

    private void setNoCityMessage() {
        if (controller.getCityCount() == 0) {
            tvNoCityMessage.setVisibility(View.VISIBLE);
        } else {
            tvNoCityMessage.setVisibility(View.INVISIBLE);
        }
    }

    private void setUpdateTime() {
        TextView tvLastUpdate = findViewById(R.id.tv_last_update);

        if (controller.getCityCount() == 0) {
            tvLastUpdate.setVisibility(View.INVISIBLE);
        } else {
            tvLastUpdate.setText(getString(R.string.last_update) + loadUpdateTime());
            tvLastUpdate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the adapter from the stored rows each time rather than updating it.
     * createWeatherObject also sets the controller's city count to the number of stored cities,
     * and the batch check in onSuccess relies on that count. The widget is then told to update so
     * it matches the stored data.
     */
    private void refreshWeatherUI() {
        WeatherFragmentPagerAdapter adapter = new WeatherFragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, controller.createWeatherObject(), this);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        setNoCityMessage();
        setUpdateTime();
        updateWidget(this);
    }

    /**
     * Sends an explicit update broadcast aimed only at WidgetProvider; static so it can be called
     * with any Context.
     */
    static void updateWidget(Context context) {
        Intent updateWidgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        updateWidgetIntent.setComponent(componentName);
        context.sendBroadcast(updateWidgetIntent);
    }

    private void requestLocation() {
        // Without the permission, this call only asks for it; onRequestPermissionsResult calls
        // back here once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
        } else {
            LocationManager lm = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {
                List<String> providers = lm.getProviders(true);
                Location bestLocation = null;

                // Picks the last known fix with the smallest accuracy radius among the enabled
                // providers; for example, a 10 m fix replaces a 50 m one. Providers with no cached
                // fix are skipped.
                for (String provider : providers) {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location == null) continue;
                    if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) bestLocation = location;
                }

                if (bestLocation != null) {
                    // The stored cities are refetched first, which resets the counters. The extra
                    // fetch then raises the expected count by one, so the batch completes only
                    // after all stored cities plus this location have arrived. The location is
                    // stored under a fixed string ID.
                    refreshData();
                    controller.getWeatherJSONRetrofit(new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude()),
                            getString(R.string.key_current_location));
                    controller.setCityCount(controller.getCityCount() + 1);
                    currentTabPos = controller.getCityCount();
                } else {
                    showErrorMessage(getString(R.string.location_disabled));
                }
            }
        }
    }

    private void periodicRequest() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs RefreshWorker about every 6 hours, and only while a network connection is
        // available.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(RefreshWorker.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build();

        WorkManager
                .getInstance(MainActivity.this)
                .enqueueUniquePeriodicWork("uniqueWork", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public void refreshData() {
        // The full-screen progress bar is shown only when the pager has no city tabs whose
        // indicators could show progress.
        showProgressBar(true);
        if (controller.getCityCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            tvNoCityMessage.setVisibility(View.INVISIBLE);
        }

        updatedData = new ArrayList<>();
        controller.refreshData();
    }

    @Override
    public void deleteCity(String cityId) {
        controller.deleteCity(cityId);
        refreshWeatherUI();
    }

    @Override
    public void showErrorMessage(String msg) {
        Snackbar.make(viewPager, msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Places must be initialized before the autocomplete intent is built; the result
                // returns through onActivityResult with AUTOCOMPLETE_REQUEST_CODE. Only ID, name
                // and coordinates are requested, and results are limited to cities.
                Places.initialize(getApplicationContext(), PLACES_API);

                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.OVERLAY, fields)
                        .setTypeFilter(TypeFilter.CITIES).build(this);
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                break;

            case R.id.menu_gps:
                requestLocation();
                break;

            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

        }
        // Every item, including unhandled ones, is reported as consumed.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            // Result codes other than OK and the autocomplete error, such as a cancel, match
            // neither branch and are ignored.
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                if (place.getLatLng() != null) {
                    placeName = place.getName();
                    placeId = place.getId();
                    // The refresh starts before the duplicate check. Picking a city that is
                    // already stored therefore refreshes all cities without adding a fetch. For a
                    // new city, the extra fetch raises the expected count by one, as in
                    // requestLocation.
                    refreshData();
                    Cursor checkDupes = dbHelper.getCityByCityId(place.getId());
                    int dupes = checkDupes.getCount();
                    checkDupes.close();
                    if (dupes == 0) {
                        controller.getWeatherJSONRetrofit(place.getLatLng(), place.getId());
                        controller.setCityCount(controller.getCityCount() + 1);
                        currentTabPos = controller.getCityCount();
                    }
                } else {
                    showErrorMessage(getString(R.string.generic_error));
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                showErrorMessage(getString(R.string.generic_error));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == FINE_LOCATION_REQUEST_CODE)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
    }

    /**
     * The name comes from, in order: the autocomplete name (for the chosen place alone), the
     * geocoder locality, the sub-admin area, then a fixed string. The country can be null when
     * geocoding failed.
     */
    @Override
    public void onSuccess(WeatherModel weatherObj) {
        // getAddress returns an empty Address when geocoding fails. Its getters then give null,
        // and the name falls through to the fixed string.
        Address address = controller.getAddress(weatherObj);

        if (placeName != null && weatherObj.id.equals(placeId)) {
            weatherObj.cityName = placeName;
        } else if (address.getLocality() != null) {
            weatherObj.cityName = address.getLocality();
        } else if (address.getSubAdminArea() != null) {
            weatherObj.cityName = address.getSubAdminArea();
        } else {
            weatherObj.cityName = getString(R.string.unknown_location);
        }
        weatherObj.countryName = address.getCountryName();
        updatedData.add(weatherObj);
        // Example: with three stored cities, the first two results only add to updatedData; the
        // third makes the counts equal and triggers the rewrite below.
        controller.setCityCountRefreshed(controller.getCityCountRefreshed() + 1);

        if (controller.getCityCount() == controller.getCityCountRefreshed()) {
            // All stored weather data is deleted and every model from the batch is written again,
            // so the database then holds exactly this batch.
            dbHelper.deleteWeatherData(dbHelper.getWritableDatabase());

            for (int i = 0; i < updatedData.size(); i++) {
                dbHelper.createCity(updatedData.get(i));
            }
            // Cleared so later refreshes do not reuse the autocomplete name.
            placeName = null;
            saveUpdateTime(this);
            refreshWeatherUI();
            // Applied after refreshWeatherUI has set a new adapter on the pager.
            viewPager.setCurrentItem(currentTabPos);
            showProgressBar(false);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onError() {
        showProgressBar(false);
        showErrorMessage(getString(R.string.generic_error));
    }
}
