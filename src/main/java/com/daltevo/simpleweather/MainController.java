/*
 * Bridges the database and the network for the main screen. createWeatherObject rebuilds
 * WeatherModel objects from the city table and from each city's current, daily and hourly rows.
 * refreshData and getWeatherJSONRetrofit start a fetch per city. The two counters are shared with
 * MainActivity: cityCount is how many results the current batch expects, and cityCountRefreshed is
 * how many have arrived. getAddress reverse-geocodes a model's coordinates so the activity can
 * name the city.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class MainController {

    private DbHelper dbHelper;
    private Context context;
    /**
     * Expected results in the current batch; MainActivity raises it by one when it adds a city.
     */
    private int cityCount = 0;
    /**
     * Results received so far; MainActivity increments it on each success and compares it with
     * cityCount.
     */
    private int cityCountRefreshed = 0;

    MainController(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(this.context);
    }

    /**
     * Walks the city cursor once and runs three further queries per city, so N cities cost 3N + 1
     * queries. Each cursor is closed after its loop.
     */
    List<WeatherModel> createWeatherObject() {
        List<WeatherModel> weatherObjectList = new ArrayList<>();

        Cursor cityCursor = dbHelper.getCities();
        while (cityCursor.moveToNext()) {
            WeatherModel weather = new WeatherModel();

            weather.id = cityCursor.getString(cityCursor.getColumnIndex(WeatherContract.CityContract.COLUMN_CITY_ID));
            weather.cityName = cityCursor.getString(cityCursor.getColumnIndex(WeatherContract.CityContract.COLUMN_CITY_NAME));
            weather.countryName = cityCursor.getString(cityCursor.getColumnIndex(WeatherContract.CityContract.COLUMN_COUNTRY_NAME));
            weather.longitude = cityCursor.getFloat(cityCursor.getColumnIndex(WeatherContract.CityContract.COLUMN_LONGITUDE));
            weather.latitude = cityCursor.getFloat(cityCursor.getColumnIndex(WeatherContract.CityContract.COLUMN_LATITUDE));

            Cursor currWeatherCursor = dbHelper.getCurrWeatherByCity(weather.id);
            // Every row overwrites the same currentWeather fields, so if a city has several rows
            // the last one wins; with no rows, the model's initial values remain.
            while (currWeatherCursor.moveToNext()) {
                weather.currentWeather.summary =
                        currWeatherCursor.getString(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_SUMMARY));
                weather.currentWeather.currentTemperature =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_CURRENT_TEMP));
                weather.currentWeather.feelsLike =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_FEELS_LIKE));
                weather.currentWeather.icon =
                        currWeatherCursor.getString(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_ICON));
                weather.currentWeather.uvIndex =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_UV_INDEX));
                weather.currentWeather.windSpeed =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_WIND));
                weather.currentWeather.rainIntensity =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_RAIN_INTENSITY));
                weather.currentWeather.rainProbability =
                        currWeatherCursor.getFloat(currWeatherCursor.getColumnIndex(WeatherContract.CurrentWeather.COLUMN_RAIN_PROBABILITY));
            }
            currWeatherCursor.close();

            Cursor dailyWeatherCursor = dbHelper.getDailyWeatherByCity(weather.id);
            // Daily and hourly rows are appended in the order the cursor returns them.
            while (dailyWeatherCursor.moveToNext()) {
                DailyDataModel dailyData = new DailyDataModel();

                dailyData.tempMin =
                        dailyWeatherCursor.getFloat(dailyWeatherCursor.getColumnIndex(WeatherContract.DailyWeatherData.COLUMN_MIN_TEMP));
                dailyData.tempMax =
                        dailyWeatherCursor.getFloat(dailyWeatherCursor.getColumnIndex(WeatherContract.DailyWeatherData.COLUMN_MAX_TEMP));
                dailyData.unixDate =
                        dailyWeatherCursor.getLong(dailyWeatherCursor.getColumnIndex(WeatherContract.DailyWeatherData.COLUMN_DATE));
                dailyData.summary =
                        dailyWeatherCursor.getString(dailyWeatherCursor.getColumnIndex(WeatherContract.DailyWeatherData.COLUMN_SUMMARY));
                dailyData.weatherIcon =
                        dailyWeatherCursor.getString(dailyWeatherCursor.getColumnIndex(WeatherContract.DailyWeatherData.COLUMN_ICON));
                weather.dailyWeather.data.add(dailyData);
            }
            dailyWeatherCursor.close();

            Cursor hourlyWeatherCursor = dbHelper.getHourlyWeatherByCity(weather.id);
            while (hourlyWeatherCursor.moveToNext()) {
                HourlyDataModel hourlyData = new HourlyDataModel();

                hourlyData.unixTime =
                        hourlyWeatherCursor.getLong(hourlyWeatherCursor.getColumnIndex(WeatherContract.HourlyWeatherData.COLUMN_TIME));
                hourlyData.temperature =
                        hourlyWeatherCursor.getFloat(hourlyWeatherCursor.getColumnIndex(WeatherContract.HourlyWeatherData.COLUMN_TEMPERATURE));
                hourlyData.rainProbability =
                        hourlyWeatherCursor.getFloat(hourlyWeatherCursor.getColumnIndex(WeatherContract.HourlyWeatherData.COLUMN_RAIN_PROBABILITY));
                hourlyData.weatherIcon =
                        hourlyWeatherCursor.getString(hourlyWeatherCursor.getColumnIndex(WeatherContract.HourlyWeatherData.COLUMN_ICON));
                weather.hourlyWeather.data.add(hourlyData);
            }
            hourlyWeatherCursor.close();

            weatherObjectList.add(weather);
        }
        cityCursor.close();

        // The rebuilt list sets the city count, replacing any count raised while a city was being
        // added.
        setCityCount(weatherObjectList.size());
        return weatherObjectList;
    }

    /**
     * Resets the received counter before any fetch starts, then sets the expected count to the
     * number of stored rows; a city added after this raises it again. With no stored cities, no
     * fetch starts here.
     */
    void refreshData() {
        cityCountRefreshed = 0;
        Cursor c = dbHelper.getCities();
        cityCount = c.getCount();
        while (c.moveToNext()) {
            String cityId = c.getString(c.getColumnIndex(WeatherContract.CityContract.COLUMN_CITY_ID));
            float latitude = c.getFloat(c.getColumnIndex(WeatherContract.CityContract.COLUMN_LATITUDE));
            float longitude = c.getFloat(c.getColumnIndex(WeatherContract.CityContract.COLUMN_LONGITUDE));
            getWeatherJSONRetrofit(new LatLng(latitude, longitude), cityId);
        }
        c.close();
    }

    void deleteCity(String cityId) {
        dbHelper.deleteCityByCityId(cityId);
    }

    void getWeatherJSONRetrofit(LatLng latLng, String id) {
        // A new RetrofitConfig is built for every fetch and started with this controller's
        // Context, which is the activity when MainActivity creates the controller.
        RetrofitConfig retrofitConfig = new RetrofitConfig();
        retrofitConfig.start(context);

        retrofitConfig.getWeather(latLng, id);
    }

    /**
     * Returns the first reverse-geocoding match. An empty list makes get(0) throw; that exception,
     * a null list and a geocoder failure all end in an empty Address, whose getters give null.
     */
    Address getAddress(WeatherModel weatherObj) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(weatherObj.latitude,
                    weatherObj.longitude, 1);

            if (addresses != null) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Address(Locale.getDefault());

    }

    int getCityCount() {
        return cityCount;
    }

    int getCityCountRefreshed() {
        return cityCountRefreshed;
    }

    void setCityCount(int cityCount) {
        this.cityCount = cityCount;
    }

    void setCityCountRefreshed(int cityCountRefreshed) {
        this.cityCountRefreshed = cityCountRefreshed;
    }
}
