package com.daltevo.simpleweather;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app here (README): the forecast stand-in and MainActivity, as Android would start
 * them. Not part of the tests.
 */
public class AppLauncher extends AppTest {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        TextView message = activity.findViewById(R.id.tv_no_city_message);
        System.out.println(activity.getTitle() + " started: " + tabs.getTabCount() + " tabs. "
                + (message.isShown() ? message.getText() : ""));
    }
}
