/*
 * Background refresh run by WorkManager on the schedule set in MainActivity. It reads every stored
 * city and asks a RetrofitConfig, started in background mode, to fetch each one, passing the total
 * city count with every request.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.database.Cursor;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;

public class RefreshWorker extends Worker {

    private Context context;
    private RetrofitConfig retrofitConfig;
    private DbHelper dbHelper;

    public RefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        dbHelper = new DbHelper(this.context);
        retrofitConfig = new RetrofitConfig();
        this.retrofitConfig.startBackground(context);
    }

    /**
     * Any exception thrown while cities are read or requests are issued yields failure; otherwise
     * success is returned once the loop ends.
     */
    @Override
    public Result doWork() {
        try {
            refreshData();
            return Result.success();
        }catch (Exception e){
            return Result.failure();
        }
    }

    private void refreshData() {
        Cursor c = dbHelper.getCities();
        while (c.moveToNext()) {
            String cityId = c.getString(c.getColumnIndex(WeatherContract.CityContract.COLUMN_CITY_ID));
            float latitude = c.getFloat(c.getColumnIndex(WeatherContract.CityContract.COLUMN_LATITUDE));
            float longitude = c.getFloat(c.getColumnIndex(WeatherContract.CityContract.COLUMN_LONGITUDE));
            // The same total is passed with each call; for example, four stored cities send 4 four
            // times.
            retrofitConfig.getWeatherBackground(new LatLng(latitude, longitude), cityId, context, c.getCount());
        }
        c.close();
    }
}
