/*
 * Checks MainActivity at start and on pull-to-refresh. With no city it shows the no-city message
 * and enqueues the refresh work. With stored cities it shows one tab per city and the last update
 * line. A swipe either rewrites every city's forecast or, when the requests fail, leaves the
 * stored data alone and shows an error.
 */
package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void opensWithNoCity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // Work is looked up by its unique name; WorkManager tags each request with its worker's
        // class name, which is how RefreshWorker is recognized.
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("uniqueWork").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(work.get(0).getTags().contains(RefreshWorker.class.getName()));
    }

    @Test
    public void opensWithOneTabPerCity() throws Exception {
        storeCity("porto", "Porto", 41.15, -8.61);
        // saveUpdateTime writes the time that the last update line is expected to show after the
        // label.
        MainActivity.saveUpdateTime(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Porto", tabs.getTabAt(0).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());
        TextView lastUpdate = activity.findViewById(R.id.tv_last_update);
        assertEquals(View.VISIBLE, lastUpdate.getVisibility());
        assertEquals(activity.getString(R.string.last_update) + updateTime(), lastUpdate.getText().toString());
    }

    @Test
    public void swipeRefreshRewritesEveryCity() throws Exception {
        storeOldCity("porto", "Porto", 41.15, -8.61);
        storeOldCity("oslo", "Oslo", 59.91, 10.75);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        swipe(activity);
        // storeOldCity set the time to "old", so a changed time means the refresh has stored all
        // its answers.
        waitFor(() -> !"old".equals(updateTime()));

        assertRewritten("porto");
        assertRewritten("oslo");
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(activity.getString(R.string.last_update) + updateTime(),
                ((TextView) activity.findViewById(R.id.tv_last_update)).getText().toString());
    }

    @Test
    public void failedRefreshKeepsTheData() throws Exception {
        storeOldCity("porto", "Porto", 41.15, -8.61);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing listens on port 1, so the swipe's requests fail; AppTest sets the property again
        // before the next test.
        System.setProperty("weather.base.url", "http://localhost:1/");

        swipe(activity);
        waitFor(() -> snackbar(activity) != null);

        assertEquals(activity.getString(R.string.generic_error), snackbar(activity));
        Cursor current = new DbHelper(app).getCurrWeatherByCity("porto");
        current.moveToFirst();
        // The temperature is still 999 and the time is still "old": the failed refresh wrote
        // nothing.
        assertEquals(999f, current.getFloat(current.getColumnIndex("temperature")), 0);
        assertEquals("old", updateTime());
    }

    /** What the user's swipe on the visible page calls. */
    private static void swipe(MainActivity activity) throws ReflectiveOperationException {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh);
        // The listener is a private field of SwipeRefreshLayout; reading mListener by reflection
        // and calling onRefresh runs what a swipe runs, without the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
