/*
 * Feeds the widget's stack view with one item per saved city. The factory opens a cursor of cities
 * from DbHelper, reopens it in onDataSetChanged and closes it in onDestroy; the provider's
 * data-change call triggers onDataSetChanged. For each row, getViewAt runs separate per-city
 * queries to get the current temperature and icon and today's min and max. WeatherController
 * formats these values and picks the drawables. When there are no cities, a single placeholder
 * item shows an empty message, and every item sends the open-activity fill-in intent.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.preference.PreferenceManager;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ViewFactory();
    }

    private class ViewFactory implements RemoteViewsFactory {
        /**
         * Cursor over the city rows, owned by this factory and replaced on each data change.
         */
        private Cursor data;
        /**
         * Named preference file that holds the last update time; unit formatting uses the default
         * preferences below.
         */
        private SharedPreferences pref;
        private WeatherController weatherController;
        /**
         * Field initializers run in declaration order, so context is set before dbHelper uses it;
         * the factory is built in onGetViewFactory, when the service already has its context.
         */
        private Context context = getApplicationContext();
        private DbHelper dbHelper = new DbHelper(context);

        ViewFactory() {
            data = dbHelper.getCities();
            pref = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
            weatherController = new WeatherController(context, PreferenceManager.getDefaultSharedPreferences(context));
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            // Close previous data, then query the database again
            if (data != null)
                data.close();
            // Reopened so the items match the current database contents.
            data = dbHelper.getCities();
        }

        @Override
        public void onDestroy() {
            if (data != null)
                data.close();
        }

        @Override
        public int getCount() {
            // An empty or missing cursor still reports one item, so getViewAt has a slot to draw
            // the empty message.
            if (data != null && data.getCount() != 0) {
                return data.getCount();
            } else
                return 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // create Views
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            try {
                // This check mirrors getCount: with no rows, position 0 becomes the placeholder.
                if (data == null || data.getCount() == 0) {
                    // Hide widget when empty - no cities
                    views.setViewVisibility(R.id.tv_city_name, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_country_name, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_current_temp, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_min_temp, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_max_temp, View.INVISIBLE);
                    views.setViewVisibility(R.id.iv_weather_icon, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_refresh_date, View.INVISIBLE);
                    views.setViewVisibility(R.id.tv_empty_message, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tv_empty_message, View.INVISIBLE);
                    // Move data with position
                    data.moveToPosition(position);
                    // Read information
                    String cityId = data.getString(data.getColumnIndex("cityId"));
                    String cityName = data.getString(data.getColumnIndex("cityName"));
                    String countryName = data.getString(data.getColumnIndex("countryName"));
                    if (cityId.equals(context.getString(R.string.key_current_location))) {
                        views.setViewVisibility(R.id.iv_gps, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.iv_gps, View.INVISIBLE);
                    }
                    // Get Current weather
                    Cursor currentWeatherCursor = dbHelper.getCurrWeatherByCity(cityId);
                    // The first row is taken as the city's current weather; an empty result makes
                    // the reads throw, and the catch below handles it.
                    currentWeatherCursor.moveToFirst();
                    float currentTemperature = currentWeatherCursor.getFloat(currentWeatherCursor.getColumnIndex("temperature"));
                    String currentIcon = currentWeatherCursor.getString(currentWeatherCursor.getColumnIndex("icon"));
                    // Set background based on Current weather icon
                    int iconDrawable = weatherController.getIconDrawable(currentIcon);
                    int backgroundDrawable = weatherController.getBackground(currentIcon);
                    // Get Daily weather cursor
                    Cursor dailyWeatherCursor = dbHelper.getDailyWeatherByCity(cityId);
                    // The first daily row is today, matching the fragment's use of index 0.
                    dailyWeatherCursor.moveToFirst();
                    float minTemp = dailyWeatherCursor.getFloat(dailyWeatherCursor.getColumnIndex("minTemp"));
                    float maxTemp = dailyWeatherCursor.getFloat(dailyWeatherCursor.getColumnIndex("maxTemp"));
                    // Close cursors
                    currentWeatherCursor.close();
                    dailyWeatherCursor.close();
                    // Set Data
                    views.setTextViewText(R.id.tv_city_name, cityName);
                    views.setTextViewText(R.id.tv_country_name, countryName);
                    views.setTextViewText(R.id.tv_current_temp, weatherController.temperatureConversion(currentTemperature));
                    views.setTextViewText(R.id.tv_min_temp, weatherController.temperatureConversion(minTemp));
                    views.setTextViewText(R.id.tv_max_temp, weatherController.temperatureConversion(maxTemp));
                    views.setImageViewResource(R.id.iv_weather_icon, iconDrawable);
                    views.setImageViewResource(R.id.iv_widget_background, backgroundDrawable);
                    // Last Refresh
                    views.setTextViewText(R.id.tv_refresh_date, context.getString(R.string.last_update) + pref.getString(context.getString(R.string.key_updated_time), ""));
                }
                // Fill-in intent, merged with the template set by the provider
                Intent intentFill = new Intent();
                // Set in both branches, so a tap on the placeholder also opens the app; the
                // background image is the tap target.
                intentFill.setAction(context.getString(R.string.key_widget_open_activity));
                views.setOnClickFillInIntent(R.id.iv_widget_background, intentFill);
            } catch (Exception e) {
                // Any failure, such as a missing column or an empty cursor, is only logged, and
                // the partly filled views are still returned.
                e.printStackTrace();
            }
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the widget host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, and hasStableIds reports these ids as stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

}
