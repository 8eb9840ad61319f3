/*
 * One hourly forecast point filled by Gson; time is in Unix seconds, and precipProbability is a
 * fraction that the hourly adapter turns into a percentage.
 */
package com.daltevo.simpleweather;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class HourlyDataModel implements Serializable {

    @SerializedName (value = "time")
    long unixTime;
    @SerializedName (value = "icon")
    String weatherIcon;
    @SerializedName (value = "temperature")
    float temperature;
    @SerializedName (value = "precipProbability")
    float rainProbability;
}
