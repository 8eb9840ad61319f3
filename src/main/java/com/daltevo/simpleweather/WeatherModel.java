/*
 * Holds the forecast for one city as a Serializable object, so a whole model can be put into
 * fragment arguments. Gson maps the JSON keys "currently", "daily" and "hourly" onto the nested
 * objects through SerializedName. id, cityName and countryName have no annotation, so Gson matches
 * them by field name. The nested classes are inner classes, so serializing one of them also
 * serializes its enclosing WeatherModel.
 */
package com.daltevo.simpleweather;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherModel implements Serializable {

    // City id, or the current location key for the GPS entry
    public String id;
    String cityName;
    String countryName;
    @SerializedName("latitude")
    float latitude;
    @SerializedName("longitude")
    float longitude;
    @SerializedName("currently")
    CurrentWeather currentWeather = new CurrentWeather();
    @SerializedName("daily")
    DailyWeather dailyWeather = new DailyWeather();
    @SerializedName("hourly")
    HourlyWeather hourlyWeather = new HourlyWeather();


    WeatherModel() {}

    class CurrentWeather implements Serializable {
        @SerializedName("summary")
        String summary;
        @SerializedName("windSpeed")
        float windSpeed;
        @SerializedName("apparentTemperature")
        float feelsLike;
        @SerializedName("temperature")
        float currentTemperature;
        /**
         * Stored as a fraction from 0 to 1; the fragment multiplies it by 100 to show a
         * percentage.
         */
        @SerializedName("precipProbability")
        float rainProbability;
        @SerializedName("precipIntensity")
        float rainIntensity;
        @SerializedName("uvIndex")
        float uvIndex;
        @SerializedName("icon")
        public String icon;
    }

    class DailyWeather implements Serializable {
        @SerializedName("data")
        List<DailyDataModel> data = new ArrayList<>();
    }

    class HourlyWeather implements Serializable {
        @SerializedName("data")
        List<HourlyDataModel> data = new ArrayList<>();
    }

}
