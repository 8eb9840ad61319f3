/*
 * Formats stored weather values for display according to the user's unit settings, and maps icon
 * names to drawable resource IDs. Each conversion reads its preference on every call and treats
 * "0", which is also the default, as the metric choice.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.content.SharedPreferences;

class WeatherController {
    private Context context;
    private SharedPreferences sharedPreferences;

    WeatherController(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Input is taken as Fahrenheit; 50 gives (50 - 32) / 1.8 = 10, shown as 10°.
     */
    String temperatureConversion(float temp) {
        String tempScale = sharedPreferences.getString(context.getString(R.string.key_temp_scale), "0");
        if (tempScale.equals("0")) //Celsius
            return Math.round((temp - 32) / 1.8) + "\u00B0";
        else
            return Math.round(temp) + "\u00B0";
    }

    /**
     * Input is taken as mph; 10 becomes 16.09, which rounds to 16 km/h.
     */
    String speedConversion(float speed) {
        String windScale = sharedPreferences.getString(context.getString(R.string.key_wind_speed), "0");
        if (windScale.equals("0")) //km/h
            return Math.round(speed * 1.609344) + " km/h";
        else
            return Math.round(speed) + " mph";
    }

    /**
     * Input is taken as inches; 0.5 gives 12.7, which rounds to 13 mm.
     */
    String precipitationConversion(float precip) {
        String precipScale = sharedPreferences.getString(context.getString(R.string.key_precipitation), "0");
        if (precipScale.equals("0")) //mm
            return Math.round(precip * 25.4) + " mm";
        else
            return Math.round(precip) + " in";
    }

    private String fixIconName(String icon) {
        return icon.replace("-", "_");
    }

    /**
     * Example: an icon named light-rain looks up light_rain_colored; getIdentifier returns 0 when
     * no such drawable exists.
     */
    int getIconDrawable(String icon) {
        String name = this.fixIconName(icon) + "_colored";
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Any name containing cloudy maps to cloudy_bg and any containing sleet to snow_bg; the others
     * get _bg appended, so light-rain becomes light_rain_bg.
     */
    int getBackground(String icon) {
        String name = this.fixIconName(icon);

        if (name.contains("cloudy"))
            name = "cloudy_bg";
        else if (name.contains("sleet"))
            name = "snow_bg";
        else
            name += "_bg";

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
