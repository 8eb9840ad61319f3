/*
 * Table and column names for the SQLite schema: a city table plus current, daily and hourly
 * weather tables. Every nested class implements BaseColumns and so also inherits the _ID column
 * name. Each weather table names a cityId column, the same name as the city table's ID column.
 */
package com.daltevo.simpleweather;

import android.provider.BaseColumns;

class WeatherContract {

    /**
     * One row per forecast day; MainController reads the date column as a long Unix time.
     */
    final static class DailyWeatherData implements BaseColumns {
        final static String TABLE_NAME = "dailyWeatherData";
        final static String COLUMN_MIN_TEMP = "minTemp";
        final static String COLUMN_MAX_TEMP ="maxTemp";
        final static String COLUMN_SUMMARY = "summary";
        final static String COLUMN_DATE = "date";
        final static String COLUMN_ICON = "icon";
        final static String COLUMN_CITY_ID = "cityId";
    }

    /**
     * One row per forecast hour, tied to its city by cityId.
     */
    final static class HourlyWeatherData implements BaseColumns {
        final static String TABLE_NAME = "hourlyWeatherData";
        final static String COLUMN_TIME = "time";
        final static String COLUMN_TEMPERATURE = "temperature";
        final static String COLUMN_RAIN_PROBABILITY = "rainProb";
        final static String COLUMN_ICON = "icon";
        final static String COLUMN_CITY_ID = "cityId";
    }

    /**
     * One row per saved city; MainController reads its coordinates to refetch weather, and
     * onSuccess supplies the names.
     */
    final static class CityContract implements BaseColumns{
        final static String TABLE_NAME = "city";
        final static String COLUMN_CITY_ID = "cityId";
        final static String COLUMN_CITY_NAME = "cityName";
        final static String COLUMN_COUNTRY_NAME = "countryName";
        final static String COLUMN_LATITUDE = "latitude";
        final static String COLUMN_LONGITUDE = "longitude";
    }

    /**
     * Current conditions for a city. The temperature and rainProb column names also appear in the
     * hourly table, which works because they belong to different tables.
     */
    final static class CurrentWeather implements BaseColumns{
        final static String TABLE_NAME = "currentWeather";
        final static String COLUMN_CURRENT_TEMP = "temperature";
        final static String COLUMN_MIN_TEMP = "minTemp";
        final static String COLUMN_MAX_TEMP = "maxTemp";
        final static String COLUMN_CITY_ID = "cityId";
        final static String COLUMN_SUMMARY = "summary";
        final static String COLUMN_ICON = "icon";
        final static String COLUMN_UV_INDEX = "uvIndex";
        final static String COLUMN_FEELS_LIKE = "feelsLike";
        final static String COLUMN_WIND = "wind";
        final static String COLUMN_RAIN_INTENSITY = "rainIntensity";
        final static String COLUMN_RAIN_PROBABILITY = "rainProb";
    }
}
