/*
 * Supplies the city pager with one WeatherFragment per WeatherModel. The page count equals the
 * size of the model list. A page title is either the city name or a fixed GPS title for the
 * current location entry. Each fragment that getItem creates is also recorded in a list that
 * getFragments exposes to callers.
 */
package com.daltevo.simpleweather;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WeatherFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private List<WeatherModel> weatherModels;
    /**
     * getItem appends every fragment it creates, and nothing here removes them when pages are
     * destroyed.
     */
    private List<Fragment> fragments;
    private Context context;

    WeatherFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior, List<WeatherModel> weatherModels, Context context) {
        super(fm, behavior);
        this.weatherModels = weatherModels;
        this.fragments = new ArrayList<>();
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The fragment is built by init, so the model travels in its arguments.
        WeatherFragment weatherFragment = new WeatherFragment().init(weatherModels.get(position));
        fragments.add(weatherFragment);
        return weatherFragment;
    }

    List<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return weatherModels.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The GPS entry is recognised by its id being equal to the current location key string.
        if (weatherModels.get(position).id.equals(context.getString(R.string.key_current_location))) {
            return context.getString(R.string.tab_gps_title);
        }
        return weatherModels.get(position).cityName;
    }
}
