/*
 * Checks the home-screen widget. The row factory behind WidgetService lists one row per stored
 * city, or a single empty-message row when there is none. A tap broadcast opens MainActivity, and
 * the refresh broadcast runs the background work that rewrites every city. The refresh test needs
 * a validated network, because the work runs only once WorkManager sees one, and it needs a widget
 * host that also applies partial updates, so the progress bar's changes can be seen.
 */
package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTest {

    /** Robolectric's widget host, which also takes partial updates onto the views it shows. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // getViewFor returns the view the host made for that widget id; reapply changes that
            // view in place, so earlier updates to it stay.
            for (int id : ids) views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }

    @Test
    public void widgetStacksOneRowPerCity() throws Exception {
        WeatherModel porto = storeCity("porto", "Porto", 41.15, -8.61);
        storeCity("oslo", "Oslo", 59.91, 10.75);
        MainActivity.saveUpdateTime(app);
        // Adds one widget of this provider to the host, with the widget layout.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);

        RemoteViewsService.RemoteViewsFactory factory = factory();
        // Two stored cities give two rows, with Porto first.
        assertEquals(2, factory.getCount());
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Porto", text(row, R.id.tv_city_name));
        assertEquals("Country of Porto", text(row, R.id.tv_country_name));
        assertEquals(celsius(porto.currentWeather.currentTemperature), text(row, R.id.tv_current_temp));
        // The minimum and maximum come from the first daily entry, which is today.
        assertEquals(celsius(porto.dailyWeather.data.get(0).tempMin), text(row, R.id.tv_min_temp));
        assertEquals(celsius(porto.dailyWeather.data.get(0).tempMax), text(row, R.id.tv_max_temp));
        assertEquals(app.getString(R.string.last_update) + updateTime(), text(row, R.id.tv_refresh_date));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_empty_message).getVisibility());

        // A tap on a row sends this broadcast.
        new WidgetProvider().onReceive(app, new Intent(app, WidgetProvider.class)
                .setAction(app.getString(R.string.key_widget_open_activity)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void widgetWithNoCityShowsTheEmptyMessage() throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = factory();

        // With no city the count is 1, not 0: one row shows the empty message and hides the city
        // fields.
        assertEquals(1, factory.getCount());
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_empty_message).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_city_name).getVisibility());
    }

    @Test
    public void refreshButtonRunsTheWorker() throws Exception {
        storeOldCity("porto", "Porto", 41.15, -8.61);
        storeOldCity("oslo", "Oslo", 59.91, 10.75);
        // The device is online: WorkManager runs the work once the network is validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities, INTERNET and VALIDATED, are attached to the active network, so that
        // network counts as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int widget = host.createWidget(WidgetProvider.class, R.layout.widget);
        // The host draws each full update anew, as it does from the views it keeps.
        host.setAlwaysRecreateViewsDuringUpdate(true);

        // The refresh button sends this broadcast.
        new WidgetProvider().onReceive(app, new Intent(app, WidgetProvider.class).setAction(app.getString(R.string.key_widget_refresh)));
        // The progress bar shows as soon as the broadcast is handled, and turns INVISIBLE once the
        // refresh is done; after that the refresh button has a click listener again.
        assertEquals(View.VISIBLE, host.getViewFor(widget).findViewById(R.id.progressbar).getVisibility());
        waitFor(() -> host.getViewFor(widget).findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        assertTrue(host.getViewFor(widget).findViewById(R.id.bt_refresh).hasOnClickListeners());

        // A changed time and rewritten rows show that the worker stored every city's new answer.
        assertNotEquals("old", updateTime());
        assertRewritten("porto");
        assertRewritten("oslo");
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        // setupService creates WidgetService through its lifecycle, and the row factory is asked
        // for with a plain intent aimed at that service.
        return Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent(app, WidgetService.class));
    }
}
