/*
 * Declares the single Retrofit call that requests a forecast for one coordinate pair.
 */
package com.daltevo.simpleweather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface to get weather data, using Retrofit API
 */
public interface WeatherAPI {
    /**
     * The key and coordinates fill the path, as in forecast/{key}/40.5,-3.7, and the language is
     * added as the lang query parameter.
     */
    @GET("forecast/{key}/{lat},{lng}")
    Call<WeatherModel> getWeather(@Path("key") String key,
                                  @Path("lat") double lat,
                                  @Path("lng") double lng,
                                  @Query("lang") String lang);
}
