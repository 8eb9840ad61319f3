package com.daltevo.simpleweather;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Requests forecasts through WeatherAPI. The screen path hands each answer to the activity; the
 * background path (RefreshWorker) stores the answers itself once every city has answered.
 */
public class RetrofitConfig {

    interface RetroFitWeatherCallBack {
        void onSuccess(WeatherModel weatherModel);
        void onError();
    }

    //TODO put API key
    private static final String WEATHER_API = "YOUR_WEATHER_API_KEY";
    /**
     * The forecast service. The system property weather.base.url points it elsewhere, as runs and
     * tests here do at the forecast stand-in on localhost.
     */
    private static final String BASE_URL = "https://api.darksky.net/";

    private WeatherAPI weatherAPI;
    private RetroFitWeatherCallBack callBack;
    private List<WeatherModel> updatedData = new ArrayList<>();

    /**
     * The context must be the activity, which takes the answers.
     */
    void start(Context context) {
        callBack = (RetroFitWeatherCallBack) context;
        startBackground(context);
    }

    void startBackground(Context context) {
        // Answers are handed on on the main thread, as Retrofit does on Android.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("weather.base.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build();
        weatherAPI = retrofit.create(WeatherAPI.class);
    }

    void getWeather(LatLng latLng, String id) {
        request(latLng).enqueue(new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                if (response.isSuccessful() && response.body() != null) {
                    response.body().id = id;
                    callBack.onSuccess(response.body());
                } else {
                    callBack.onError();
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
                callBack.onError();
            }
        });
    }

    /**
     * count is the number of cities asked for. When that many answers are in, the forecasts are
     * rewritten as MainActivity.onSuccess rewrites them and the widget is told. If any request
     * fails, the stored data is left as it was.
     */
    void getWeatherBackground(LatLng latLng, String cityId, Context context, int count) {
        request(latLng).enqueue(new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                if (!response.isSuccessful() || response.body() == null) return;
                response.body().id = cityId;
                updatedData.add(response.body());
                if (updatedData.size() == count) {
                    DbHelper dbHelper = new DbHelper(context);
                    dbHelper.deleteWeatherData(dbHelper.getWritableDatabase());
                    for (WeatherModel weatherModel : updatedData) {
                        dbHelper.createCity(weatherModel);
                    }
                    MainActivity.saveUpdateTime(context);
                    MainActivity.updateWidget(context);
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
            }
        });
    }

    private Call<WeatherModel> request(LatLng latLng) {
        return weatherAPI.getWeather(WEATHER_API, latLng.latitude, latLng.longitude,
                Locale.getDefault().getLanguage());
    }
}
