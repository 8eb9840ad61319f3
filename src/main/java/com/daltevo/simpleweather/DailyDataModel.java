/*
 * One forecast day that Gson fills from the JSON keys time, summary, icon, temperatureMax and
 * temperatureMin; time holds Unix seconds, which readers multiply by 1000.
 */
package com.daltevo.simpleweather;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class DailyDataModel implements Serializable {

    @SerializedName (value = "time")
    long unixDate;
    @SerializedName (value = "summary")
    String summary;
    @SerializedName (value = "icon")
    String weatherIcon;
    @SerializedName (value = "temperatureMax")
    float tempMax;
    @SerializedName (value = "temperatureMin")
    float tempMin;
}
