/*
 * Tests the start screen's first-run flow. Before each test the AppSettings singleton is cleared
 * by reflection and the bus is started. A first run shows a three-page intro, where "get started"
 * stores has_run_app and opens the component list, while the demo button opens the list with the
 * demo extra set and leaves the flag unset. A returning user goes straight to the list. Discovery
 * on the bus changes the last page's text, also after the screen is recreated, and the
 * application's encoding follows the saved charset.
 */
package com.dalvivik.android.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.SmartHomeApplication;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.testutil.Bus;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void resetSettings() throws Exception {
        // AppSettings keeps one instance for the process; each test has a new application.
        Field instance = AppSettings.class.getDeclaredField("instance");
        // The field is private and static, so it is made accessible and set to null, letting
        // getInstance build a new instance for this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        Bus.startService();
    }

    @After
    public void stopService() throws Exception {
        Bus.stop();
    }

    private StartActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private boolean hasRunApp() {
        // An unset flag reads as false.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("has_run_app", false);
    }

    @Test
    public void firstRunShowsTheIntroPagerAndGetStartedOpensTheList() {
        StartActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager and the indicator both have three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((CirclePageIndicator) activity.findViewById(R.id.indicator)).getPageCount());
        assertFalse(activity.isFinishing());

        pager.setCurrentItem(2);
        // Idling lets the posted page change reach the indicator.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((CirclePageIndicator) activity.findViewById(R.id.indicator)).getCurrentPage());
        activity.findViewById(R.id.button_get_started).performClick();

        assertTrue(hasRunApp());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComponentListActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(next.getBooleanExtra("com.example.android.smarthome.demo", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryOnTheBusMarksTheLastPage() {
        StartActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        // Bus.await polls until the discovery result has changed the last page's text.
        Bus.await(() -> ((TextView) activity.findViewById(R.id.textView_get_started)).getText().toString().contains("already discovered"));
    }

    @Test
    public void discoveryMarksTheLastPageOfARecreatedScreen() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();

        // recreate() destroys the screen and builds a new instance, which must still receive the
        // discovery result.
        StartActivity activity = controller.recreate().get();

        Bus.await(() -> ((TextView) activity.findViewById(R.id.textView_get_started)).getText().toString().contains("already discovered"));
    }

    @Test
    public void demoOpensTheListAndLeavesTheFlagUnset() {
        StartActivity activity = start();
        activity.onDemoClicked(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComponentListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.example.android.smarthome.demo", false));
        assertFalse(hasRunApp());
    }

    @Test
    public void returningUserGoesStraightToTheList() {
        // commit() writes synchronously, so the flag is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("has_run_app", true).commit();
        StartActivity activity = start();
        assertEquals(ComponentListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The returning user's screen finishes after starting the list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void encodingFollowsTheSavedCharset() {
        SmartHomeApplication application = (SmartHomeApplication) RuntimeEnvironment.getApplication();
        // With no saved charset the encoding is ISO-8859-1.
        assertEquals("ISO-8859-1", application.encoding);
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("charset", "windows-1250").commit();
        // Running onCreate again reads the saved charset again.
        application.onCreate();
        assertEquals("windows-1250", application.encoding);
    }
}
