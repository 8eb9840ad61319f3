package com.daltevo.simpleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void opensWithNoCity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("uniqueWork").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertFalse(work.get(0).getTags().isEmpty());
    }

    @Test
    public void opensWithOneTabPerCity() throws Exception {
        storeCity("porto", "Porto", 41.15, -8.61);
        MainActivity.saveUpdateTime(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Porto", tabs.getTabAt(0).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_no_city_message).getVisibility());
        TextView lastUpdate = activity.findViewById(R.id.tv_last_update);
        assertEquals(View.VISIBLE, lastUpdate.getVisibility());
        assertEquals(activity.getString(R.string.last_update) + app.getSharedPreferences(activity.getString(R.string.prefs_name), 0)
                .getString(activity.getString(R.string.key_updated_time), "?"), lastUpdate.getText().toString());
    }
}
