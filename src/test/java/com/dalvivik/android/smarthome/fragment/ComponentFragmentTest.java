/*
 * Exercises the behaviour that every component detail screen gets from ComponentFragment: hiding a
 * component through a snackbar with undo, the list refreshing after hiding and unhiding, status
 * polling on a timer and on pull-to-refresh, the pager reopening on the page last shown, and
 * binding the service while the config loads. The tests use Probe, a subclass that adds only a
 * last-update text view, and probe() puts it into a real detail activity. Time moves either by
 * idling the main looper or by real sleeps with waitFor and Bus.await polling. Tests that start
 * the bus stop it in a finally block.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.app;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.connectWifi;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.insert;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.list;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.waitFor;
import static com.dalvivik.android.smarthome.activity.ComponentListActivityTest.waitForTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivityTest;
import com.dalvivik.android.smarthome.activity.ComponentListActivity;
import com.dalvivik.android.smarthome.activity.ComponentListActivityTest;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ComponentFragmentTest {

    /** The smallest detail screen: only the base class's views and jobs. */
    public static class Probe extends ComponentFragment<HdlComponent> {
        /**
         * Records the source of each config load in arrival order. The list is thread-safe, so
         * Bus.await and waitFor lambdas can read it while loads are still being added.
         */
        final List<ConfigSource> sources = new CopyOnWriteArrayList<>();

        /**
         * Returns a single TextView with the id the base class uses for the last-update line, so
         * the "Last seen" text has somewhere to appear and the test can read it.
         */
        @Override
        protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView lastUpdate = new TextView(getContext());
            lastUpdate.setId(R.id.textView_last_update);
            return lastUpdate;
        }

        /**
         * This is the smallest interval, so the polling test sees at least two more status
         * requests within one waitFor.
         */
        @Override
        protected int refreshInterval() {
            return 1;
        }

        /**
         * The source is added before the base class runs, so sources.get(0) is the source of the
         * very first load on this screen.
         */
        @Override
        public void configLoaded(Config config, String key, ConfigSource source) {
            sources.add(source);
            super.configLoaded(config, key, source);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets the shared app state before each test, so components inserted by earlier tests do
        // not affect the lists and counts here.
        ComponentListActivityTest.setUpApp();
    }

    /**
     * Replaces whatever screen the activity put in the detail container. commitNow makes the
     * probe's view and base-class setup exist before this method returns.
     */
    private static Probe probe(ComponentDetailActivity activity, int device, int type) {
        Probe probe = new Probe();
        probe.setArguments(ComponentFragment.createArguments(1, device, type, "Probe", 0, 7));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.component_detail_container, probe).commitNow();
        return probe;
    }

    /** Status requests for device 1/77 (screens left running by other tests poll their own). */
    private static long statusRequests() {
        // Counts over every service start recorded so far, so the number only grows and tests
        // compare it with an earlier reading.
        return Bus.startedServices().stream().filter(i -> i.getIntExtra("command", -1) == 2 && i.getIntExtra("device_id", -1) == 77).count();
    }

    private static int hidden(int id) {
        // Reads the hidden column of a single row straight from the provider, and
        // try-with-resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(HdlContract.ComponentsTable.componentsUri, new String[] {"hidden"}, "_id=?", new String[] {String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void idle(long millis) {
        // Idles in 250 ms steps so tasks that are posted with a delay during one step become due
        // in a later step; idle(500), for example, is two steps.
        for (long t = 0; t < millis; t += 250) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    private static ComponentDetailActivity hideFromDetail(int id) {
        // On Wi-Fi no "connect to Wi-Fi" snackbar is showing, so the hide snackbar is shown at once
        // rather than queued: the snackbar manager only holds a queued one weakly.
        connectWifi("home");
        ComponentDetailActivity activity = Robolectric.buildActivity(ComponentDetailActivity.class,
                ComponentDetailActivityTest.detailIntent(id, 1, 33, 9999, "Unknown module")).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_hide_component);
        // Gives the snackbar time to appear before its text is read.
        idle(500);
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("The component is now hidden", text.getText().toString());
        return activity;
    }

    @Test
    public void undoOnTheHideSnackbarKeepsTheComponent() {
        int id = insert("home", 1, 33, 9999, "unknown", "Unknown module", 0);
        ComponentDetailActivity activity = hideFromDetail(id);
        // Presses undo while the snackbar is still shown. The 4000 ms that follow run well past
        // its timeout, so a hide that undo failed to cancel would have been written by the check.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(4000);
        assertEquals(0, hidden(id));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutUndoTheComponentIsHiddenAndItsDetailScreenCloses() {
        int id = insert("home", 1, 33, 9999, "unknown", "Unknown module", 0);
        ComponentDetailActivity activity = hideFromDetail(id);
        // With no undo, the snackbar times out, the hidden flag is written as 1, and the detail
        // activity finishes itself.
        idle(4000);
        assertEquals(1, hidden(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h700dp-land")
    public void hidingAndUnhidingRefreshTheList() throws Exception {
        connectWifi("home");
        int id = insert("home", 1, 33, 9999, "unknown", "Unknown module", 0);
        insert("home", 1, 17, 295, "panel", "Panel", 0);
        ComponentListActivity activity = ComponentListActivityTest.start();
        // Titles are listed in order, so position 1 is "Unknown module", which is the row clicked
        // next, passing its id.
        waitForTitles(activity, "Panel;Unknown module;");
        ListView listView = list(activity);
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, id);
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.menu_item_hide_component);
        idle(4000);
        waitForTitles(activity, "Panel;");

        ContentValues unhide = new ContentValues();
        unhide.put("hidden", 0);
        // The update has no selection, so it clears hidden on every row. The list must then show
        // the unknown module again without being reopened.
        app().getContentResolver().update(HdlContract.ComponentsTable.componentsUri, unhide, null, null);
        waitForTitles(activity, "Panel;Unknown module;");
    }

    @Test
    public void pollsEveryRefreshIntervalWhileResumedAndOnPull() throws Exception {
        ActivityController<ComponentDetailActivity> controller = Robolectric.buildActivity(ComponentDetailActivity.class,
                ComponentDetailActivityTest.detailIntent(7, 1, 77, 134, "Probe")).setup();
        Probe probe = probe(controller.get(), 77, 134);
        ShadowLooper.idleMainLooper();
        long first = statusRequests();
        // Two more requests after the first reading prove the timer repeats rather than firing
        // once.
        waitFor(() -> statusRequests() >= first + 2);

        controller.pause();
        long atPause = statusRequests();
        // This is a real sleep because polling runs off the main looper. With the smallest
        // interval, still polling would add several requests in 3.5 s, while a paused screen adds
        // at most one.
        Thread.sleep(3500);
        long paused = statusRequests();
        assertTrue(paused <= atPause + 1); // a run that had already started may still send

        // A pull sends one request straight away even while paused, and it shows the spinner until
        // the refresh ends.
        probe.onRefresh();
        assertTrue(probe.refreshLayout.isRefreshing());
        waitFor(() -> statusRequests() == paused + 1);
        // After about 2.6 s the spinner must be off again on its own.
        idle(2600);
        assertFalse(probe.refreshLayout.isRefreshing());
    }

    @Test
    public void aPagerReopensOnThePageLastShown() {
        ActivityController<ComponentDetailActivity> first = Robolectric.buildActivity(ComponentDetailActivity.class,
                ComponentDetailActivityTest.detailIntent(7, 1, 20, 211, "Floor heating")).setup();
        BasePageFragment pages = (BasePageFragment) first.get().getSupportFragmentManager().findFragmentById(R.id.component_detail_container);
        // Moves to page 2 and then destroys the activity, so the page can only come back from
        // state kept for component 7, not from this instance.
        pages.pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        first.pause().stop().destroy();

        ActivityController<ComponentDetailActivity> second = Robolectric.buildActivity(ComponentDetailActivity.class,
                ComponentDetailActivityTest.detailIntent(7, 1, 20, 211, "Floor heating")).setup();
        pages = (BasePageFragment) second.get().getSupportFragmentManager().findFragmentById(R.id.component_detail_container);
        assertEquals(2, pages.pager.getCurrentItem());
    }

    @Test
    public void bindsTheServiceWhileStartedAndShowsWhenTheConfigWasLastSeen() throws Exception {
        Bus.startService();
        try {
            ActivityController<ComponentDetailActivity> controller = Robolectric.buildActivity(ComponentDetailActivity.class,
                    ComponentDetailActivityTest.detailIntent(7, 1, 19, 134, "Temperature sensor")).setup();
            Probe probe = probe(controller.get(), 19, 134);
            // The connection is bound as soon as the started fragment is in place.
            assertTrue(shadowOf(app()).getBoundServiceConnections().contains(probe.serviceConnection));

            // The first screen has to load the config over the bus (NETWORK) before the
            // last-update text is filled.
            Bus.await(() -> probe.sources.contains(ConfigSource.NETWORK) && ((TextView) probe.getView().findViewById(R.id.textView_last_update)).getText().length() > 0);
            assertTrue(((TextView) probe.getView().findViewById(R.id.textView_last_update)).getText().toString().startsWith("Last seen"));

            // A second probe for the same component gets its first config from MEMORY, meaning
            // from the load the first probe already made.
            Probe again = probe(controller.get(), 19, 134);
            Bus.await(() -> !again.sources.isEmpty());
            assertEquals(ConfigSource.MEMORY, again.sources.get(0));

            // The connection is taken before stopping, so the check targets the one this fragment
            // bound.
            android.content.ServiceConnection connection = again.serviceConnection;
            // Stopping the activity must unbind the fragment's connection.
            controller.pause().stop();
            assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(connection));
        } finally {
            Bus.stop();
        }
    }
}
