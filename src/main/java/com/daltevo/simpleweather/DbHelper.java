/*
 * Stores saved cities and their cached weather in a local SQLite database with four tables: city,
 * currentWeather, dailyWeatherData and hourlyWeatherData. The tables are linked only by the text
 * cityId column, with no foreign keys. createCity adds the city row once per cityId, then appends
 * a current, daily and hourly snapshot from the same WeatherModel. deleteWeatherData clears the
 * three weather tables by dropping and recreating them, and onUpgrade also drops city before
 * calling it. The query methods return open Cursors that the caller must close.
 */
package com.daltevo.simpleweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cityWeather.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds
     * every table empty, saved cities included.
     */
    private static final int DATABASE_VERSION = 1;

    DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // IF NOT EXISTS matters because deleteWeatherData calls onCreate while city still exists;
        // without it that call would fail. The weather tables use a plain CREATE because they are
        // always dropped before onCreate runs again.
        database.execSQL("CREATE TABLE IF NOT EXISTS city(_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, cityId TEXT NOT NULL, cityName TEXT NOT NULL, countryName " +
                "TEXT NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL);");

        database.execSQL("CREATE TABLE dailyWeatherData(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cityId TEXT NOT NULL, date DOUBLE NOT NULL, minTemp FLOAT NOT NULL, maxTemp FLOAT " +
                "NOT NULL, summary TEXT NOT NULL, icon TEXT NOT NULL);");

        database.execSQL("CREATE TABLE currentWeather(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cityId TEXT NOT NULL, minTemp FLOAT NOT NULL, maxTemp FLOAT NOT NULL, " +
                "temperature FLOAT NOT NULL, feelsLike FLOAT NOT NULL, rainProb FLOAT NOT NULL, " +
                "rainIntensity FLOAT NOT NULL, summary TEXT NOT NULL, icon TEXT NOT NULL, " +
                "uvIndex FLOAT NOT NULL, wind FLOAT NOT NULL);");

        database.execSQL("CREATE TABLE hourlyWeatherData(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cityId TEXT NOT NULL, icon TEXT NOT NULL, rainProb FLOAT NOT NULL, " +
                "temperature FLOAT NOT NULL, time DOUBLE NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops city first; deleteWeatherData then drops the weather tables and calls onCreate, so
        // all four tables come back empty.
        db.execSQL("DROP TABLE IF EXISTS city");
        deleteWeatherData(db);
    }

    void createCity(WeatherModel weatherModel) {

        // The lookup cursor is used only for its count and is closed before any write.
        Cursor cursor = getCityByCityId(weatherModel.id);
        int count = cursor.getCount();
        cursor.close();
        // A city that is already saved keeps its original row, so calling this twice with one
        // cityId does not duplicate the city.
        if (count == 0) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("cityId", weatherModel.id);
            contentValues.put("cityName", weatherModel.cityName);
            contentValues.put("countryName", weatherModel.countryName);
            contentValues.put("latitude", weatherModel.latitude);
            contentValues.put("longitude", weatherModel.longitude);

            getWritableDatabase().insert("city", null, contentValues);
        }
        // Weather rows are appended on every call, even for an existing city, so older snapshots
        // remain until deleteWeatherData clears the tables.
        createCurrentWeather(weatherModel);
        createDailyWeather(weatherModel);
        createHourlyWeather(weatherModel);
    }

    private void createCurrentWeather(WeatherModel weatherModel) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("cityId", weatherModel.id);
        // Today's high and low come from the first daily entry, so dailyWeather.data must be
        // non-empty or get(0) throws.
        contentValues.put("minTemp", weatherModel.dailyWeather.data.get(0).tempMin);
        contentValues.put("maxTemp", weatherModel.dailyWeather.data.get(0).tempMax);
        contentValues.put("temperature", weatherModel.currentWeather.currentTemperature);
        contentValues.put("summary", weatherModel.currentWeather.summary);
        contentValues.put("icon", weatherModel.currentWeather.icon);
        contentValues.put("wind", weatherModel.currentWeather.windSpeed);
        contentValues.put("uvIndex", weatherModel.currentWeather.uvIndex);
        contentValues.put("feelsLike", weatherModel.currentWeather.feelsLike);
        contentValues.put("rainProb", weatherModel.currentWeather.rainProbability);
        contentValues.put("rainIntensity", weatherModel.currentWeather.rainIntensity);

        getWritableDatabase().insert("currentWeather", null, contentValues);
    }

    private void createDailyWeather(WeatherModel weatherModel) {

        // One row per forecast day, including today at index 0, in list order.
        for (int counter = 0; counter < weatherModel.dailyWeather.data.size(); counter++) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("cityId", weatherModel.id);
            contentValues.put("date", weatherModel.dailyWeather.data.get(counter).unixDate);
            contentValues.put("minTemp", weatherModel.dailyWeather.data.get(counter).tempMin);
            contentValues.put("maxTemp", weatherModel.dailyWeather.data.get(counter).tempMax);
            contentValues.put("summary", weatherModel.dailyWeather.data.get(counter).summary);
            contentValues.put("icon", weatherModel.dailyWeather.data.get(counter).weatherIcon);

            getWritableDatabase().insert("dailyWeatherData", null, contentValues);
        }
    }

    private void createHourlyWeather(WeatherModel weatherModel) {

        // Stores every hourly entry, although HourlyWeatherAdapter displays only the first 24.
        for (int counter = 0; counter < weatherModel.hourlyWeather.data.size(); counter++) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("cityId", weatherModel.id);
            contentValues.put("icon", weatherModel.hourlyWeather.data.get(counter).weatherIcon);
            contentValues.put("rainProb", weatherModel.hourlyWeather.data.get(counter).rainProbability);
            contentValues.put("temperature", weatherModel.hourlyWeather.data.get(counter).temperature);
            contentValues.put("time", weatherModel.hourlyWeather.data.get(counter).unixTime);

            getWritableDatabase().insert("hourlyWeatherData", null, contentValues);
        }
    }

    /**
     * Removes only the city row; that cityId's weather rows stay until deleteWeatherData drops
     * them.
     */
    void deleteCityByCityId(String cityId) {

        SQLiteDatabase database = getWritableDatabase();
        String selection = "cityId = ?";
        String[] selectionArgs = {cityId};
        database.delete("city", selection, selectionArgs);
    }

    /**
     * Takes the database as a parameter so onUpgrade can pass the one it receives. The onCreate
     * call recreates the three weather tables and leaves city untouched because of IF NOT EXISTS.
     */
    void deleteWeatherData(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS dailyWeatherData");
        db.execSQL("DROP TABLE IF EXISTS currentWeather");
        db.execSQL("DROP TABLE IF EXISTS hourlyWeatherData");
        onCreate(db);
    }

    /**
     * Returns all columns of every saved city; the caller owns the cursor and must close it.
     */
    Cursor getCities() {

        SQLiteDatabase database = getReadableDatabase();
        return database.query("city", null, null,
                null, null, null, null);
    }

    Cursor getCityByCityId(String cityId) {

        SQLiteDatabase database = getReadableDatabase();
        String selection = "cityId = ?";
        String[] selectionArgs = {cityId};
        // Matches on cityId, not the autoincrement _id; the ? placeholder binds the value instead
        // of splicing it into the SQL.
        return database.query("city", null, selection,
                selectionArgs, null, null, null);
    }

    Cursor getDailyWeatherByCity(String cityId) {

        SQLiteDatabase database = getReadableDatabase();
        String selection = "cityId = ?";
        String[] selectionArgs = {cityId};
        // There is no ORDER BY, so rows come back in SQLite's scan order rather than sorted by
        // date.
        return database.query("dailyWeatherData", null, selection,
                selectionArgs, null, null, null);
    }

    Cursor getHourlyWeatherByCity(String cityId) {

        SQLiteDatabase database = getReadableDatabase();
        String selection = "cityId = ?";
        String[] selectionArgs = {cityId};
        return database.query("hourlyWeatherData", null, selection,
                selectionArgs, null, null, null);
    }

    Cursor getCurrWeatherByCity(String cityId) {

        SQLiteDatabase database = getReadableDatabase();
        String selection = "cityId = ?";
        String[] selectionArgs = {cityId};
        // Can yield several rows for one city, one for each createCity call since the last
        // deleteWeatherData.
        return database.query("currentWeather", null, selection,
                selectionArgs, null, null, null);
    }
}
