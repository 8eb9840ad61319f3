/*
 * Shows the weather for one city. onCreateView reads a serialized WeatherModel back from the
 * fragment arguments, and onViewCreated turns it into display strings through WeatherController.
 * It then fills the text views, the icon, the background and two lists: hourly entries scroll
 * horizontally and daily entries scroll vertically. Deleting the city from the overflow menu,
 * pulling to refresh and reporting errors all go back to the host context through
 * WeatherFragCallBack, which onAttach casts the context to. setRefreshVisibility works only after
 * onViewCreated has assigned the swipe layout.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WeatherFragment extends Fragment {
    /**
     * Set in onAttach and used by the menu, refresh and error paths, so it must be set before any
     * of them runs.
     */
    private WeatherFragCallBack listener;
    /**
     * Bundle key that init writes the model under and onCreateView reads it back from.
     */
    private final String WEATHER_MODEL = "weatherModel";
    /**
     * Read from the arguments in onCreateView; onViewCreated uses it without a null check, so the
     * arguments must carry a model.
     */
    private WeatherModel weatherModel; // must be Serializable
    /**
     * Assigned only when onViewCreated has a context; setRefreshVisibility depends on it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Contract the host context must implement; onAttach casts the context to this type.
     */
    interface WeatherFragCallBack {
        void refreshData();
        void deleteCity(String cityID);
        void showErrorMessage(String error);
    }

    // new Instance
    WeatherFragment init(WeatherModel weatherModel) {
        // Builds a new fragment rather than configuring this one, and puts the model in the
        // arguments Bundle. The framework keeps the arguments when it recreates the fragment, so
        // onCreateView can still read the model back.
        WeatherFragment weatherFragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putSerializable(WEATHER_MODEL, weatherModel);
        weatherFragment.setArguments(args);
        return weatherFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The model is restored here on every view creation, including after the fragment is
        // recreated.
        if (getArguments() != null)
            weatherModel = (WeatherModel) getArguments().getSerializable(WEATHER_MODEL);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Without a context neither preferences nor resources can be read, so the else branch asks
        // the host to show a generic error instead.
        if (getContext() != null) {

            // Init Helper
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Built on the default shared preferences; every converted display string below comes
            // from its methods.
            WeatherController weatherController = new WeatherController(getContext(), sp);

            // UI Refs
            TextView location = view.findViewById(R.id.tv_location);
            TextView currentWeatherSummary = view.findViewById(R.id.tv_summary);
            TextView currentTemp = view.findViewById(R.id.tv_curr_temp);
            TextView maxMinTemp = view.findViewById(R.id.tv_max_min_temp);
            TextView currentUVIndex =  view.findViewById(R.id.tv_curr_uv_index);
            TextView currentWindSpeed = view.findViewById(R.id.tv_curr_wind);
            TextView feelsLike = view.findViewById(R.id.tv_feels_like);
            TextView chanceOfRain = view.findViewById(R.id.tv_rain_prob);
            TextView rainIntensity = view.findViewById(R.id.tv_rain_intensity);
            ImageView currentWeatherIcon = view.findViewById(R.id.iv_curr_icon);
            ImageView gpsIcon = view.findViewById(R.id.iv_gps);
            ScrollView scrollView = view.findViewById(R.id.scrollView);

            // Strings
            String cityName = weatherModel.cityName + ", " + weatherModel.countryName;
            String currentTempString = weatherController.temperatureConversion(weatherModel.currentWeather.currentTemperature);
            // Today's high and low come from the first daily entry and are joined as "max/min";
            // get(0) throws if the daily list is empty.
            String maxMinTempString = weatherController.temperatureConversion(weatherModel.dailyWeather.data.get(0).tempMax) + "/" +
                    weatherController.temperatureConversion(weatherModel.dailyWeather.data.get(0).tempMin);
            String feelsLikeTemp = weatherController.temperatureConversion(weatherModel.currentWeather.feelsLike);
            String windSpeedString = weatherController.speedConversion(weatherModel.currentWeather.windSpeed);
            String rainIntensityValue = weatherController.precipitationConversion(weatherModel.currentWeather.rainIntensity);
            // The probability is a fraction: 0.37 * 100 = 37, and Math.round gives "37%".
            String rainProbValueString = Math.round(weatherModel.currentWeather.rainProbability * 100) + "%";

            // Show GPS icon
            if (weatherModel.id.equals(getContext().getString(R.string.key_current_location)))
                gpsIcon.setVisibility(View.VISIBLE);

            // Locals
            int currentWeatherIconDrawable = weatherController.getIconDrawable(weatherModel.currentWeather.icon);
            // The same icon key selects both the weather icon and the scroll view background.
            int scrollViewBackground = weatherController.getBackground(weatherModel.currentWeather.icon);

            // Set values
            location.setText(cityName);
            currentWeatherSummary.setText(weatherModel.currentWeather.summary);
            currentTemp.setText(currentTempString);
            maxMinTemp.setText(maxMinTempString);
            // The UV index is rounded to a whole number, so 5.6 is shown as "6".
            currentUVIndex.setText(String.valueOf(Math.round(weatherModel.currentWeather.uvIndex)));
            currentWindSpeed.setText(windSpeedString);
            feelsLike.setText(feelsLikeTemp);
            chanceOfRain.setText(rainProbValueString);
            rainIntensity.setText(rainIntensityValue);

            currentWeatherIcon.setImageDrawable(getResources().getDrawable(currentWeatherIconDrawable));
            scrollView.setBackground(getResources().getDrawable(scrollViewBackground));

            // Recycler - Hourly Weather
            RecyclerView hourlyRecycler = view.findViewById(R.id.rv_hourly);
            // The hourly list scrolls horizontally in normal, non-reversed order.
            RecyclerView.LayoutManager hourlyLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(hourlyLayoutManager);
            hourlyRecycler.setAdapter(new HourlyWeatherAdapter(weatherModel.hourlyWeather.data, getContext(), weatherController));

            // Recycler - Daily Weather
            RecyclerView dailyRecycler = view.findViewById(R.id.rv_daily);
            // The daily list scrolls vertically over the same daily data that supplied today's
            // max/min above.
            RecyclerView.LayoutManager dailyLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            dailyRecycler.setLayoutManager(dailyLayoutManager);
            dailyRecycler.setAdapter(new DailyWeatherAdapter(weatherModel.dailyWeather.data, getContext(), weatherController));

            // Overflow menu - Delete City
            ImageButton popupButton = view.findViewById(R.id.ib_overflow_menu);
            // A new popup menu is inflated on each click.
            popupButton.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(getContext(), popupButton);
                popupMenu.getMenuInflater().inflate(R.menu.menu_city, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    // Only the delete item reaches the host, passing this page's city id;
                    // returning true marks every click as handled.
                    if (item.getItemId() == R.id.action_delete_city) {
                        listener.deleteCity(weatherModel.id);
                    }
                    return true;
                });
                popupMenu.show();
            });

            // Swipe refresh
            swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
            // Refreshing is left to the host; the spinner is changed through setRefreshVisibility.
            swipeRefreshLayout.setOnRefreshListener(() -> listener.refreshData());

        }else{
            // The error text comes from getString, which itself needs the fragment to be attached.
            listener.showErrorMessage(getString(R.string.generic_error));
        }
    }

    /**
     * Call this only after onViewCreated has run with a context, because swipeRefreshLayout is
     * assigned there.
     */
    void setRefreshVisibility(boolean show){
        swipeRefreshLayout.setRefreshing(show);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement WeatherFragCallBack, this cast throws ClassCastException
        // during attach.
        listener = (WeatherFragCallBack) context;
    }

}
