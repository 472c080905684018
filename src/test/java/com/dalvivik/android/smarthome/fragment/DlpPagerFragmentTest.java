package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.bindOutputs;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.fresh;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.open;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.reply;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentKeys;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.testutil.Bus;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The three DLP pagers: pages from page_status, indicator, pull-to-refresh, reopening on the last
 * page, button numbers across pages, key states after paging away and back, and the button icons
 * read from the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class DlpPagerFragmentTest {

    @After
    public void stopBus() throws Exception {
        ButtonPanelFragmentTest.close();
    }

    /** Selects a page and returns the fragment the pager shows there. */
    static Fragment page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // the pager's adapter marks the page it shows as visible to the user; the pages are the
        // pager fragment's children, or the activity's
        List<Fragment> fragments = new ArrayList<>();
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            fragments.add(fragment);
            fragments.addAll(fragment.getChildFragmentManager().getFragments());
        }
        for (Fragment fragment : fragments) {
            if (fragment.getUserVisibleHint() && String.valueOf(fragment.getTag()).startsWith("android:switcher:")) {
                return fragment;
            }
        }
        return null;
    }

    static List<String> pages(Activity activity) {
        // Keeps every page attached: Robolectric disconnects a page's service when the pager
        // detaches it, which a device does not.
        ((ViewPager) activity.findViewById(R.id.pager)).setOffscreenPageLimit(8);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount(); i++) {
            names.add(page(activity, i).getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void dlpPagerShowsItsPagesFromTheBusAndSwitchesButtonsOfLaterPages() throws Exception {
        fresh();
        Bus.startService();
        // 1/14 on the stand-in: type 149, four switch pages of four buttons, all pages enabled
        HdlComponent dlp = ComponentFactory.createComponent(1, 14, 149, "DLP kitchen");
        AtomicReference<Config> config = watch(dlp);
        Activity activity = open(dlp);
        Bus.await(() -> config.get().get("page_status") != null && config.get().get("page_status_single_button-6") != null);

        assertEquals(List.of("SwitchPageFragment", "SwitchPageFragment", "SwitchPageFragment", "SwitchPageFragment",
                "HeatingFragment", "CoolingPageFragment", "MusicFragment"), pages(activity));
        CirclePageIndicator indicator = activity.findViewById(R.id.indicator);
        assertEquals(7, indicator.getPageCount());
        Fragment pagerFragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DlpPagerFragment");
        assertTrue(!pagerFragment.getView().isEnabled());
        page(activity, 0);
        assertTrue(pagerFragment.getView().isEnabled());

        // second button of the second page is output 6
        ToggleButton button = page(activity, 1).getView().findViewById(R.id.toggleButton2);
        assertEquals(1, indicator.getCurrentPage());
        boolean before = (Boolean) ((Object[]) config.get().get("page_status_single_button-6"))[1];
        Bus.await(() -> button.isChecked() == before);
        button.performClick();
        Bus.await(() -> (Boolean) ((Object[]) config.get().get("page_status_single_button-6"))[1] == !before && button.isChecked() == !before);

        // closed on page 1, it reopens there
        ButtonPanelFragmentTest.opened.pause().stop().destroy();
        Activity reopened = open(dlp);
        assertEquals(1, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void buttonIconsAreReadFromTheBusSavedAndShown() throws Exception {
        fresh();
        Bus.startService();
        // 1/16 on the stand-in: type 165, icons of 12 frames per state
        HdlComponent dlp = ComponentFactory.createComponent(1, 16, 165, "DLP office");
        Activity activity = open(dlp);
        String base = ComponentKeys.getKey(dlp, true, RuntimeEnvironment.getApplication());
        File on = new File(RuntimeEnvironment.getApplication().getFilesDir(), base + "-0-0-0-on.png");
        File off = new File(RuntimeEnvironment.getApplication().getFilesDir(), base + "-0-0-0-off.png");
        // 24 frames a button, after the pages' status requests: longer than Bus.await waits
        for (long end = System.currentTimeMillis() + 90000; !(on.exists() && off.exists()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Bus.pump();
        }
        assertTrue("icon files of button 1 written", on.exists() && off.exists());
        ToggleButton first = page(activity, 0).getView().findViewById(R.id.toggleButton1);
        assertEquals("", first.getText().toString());
        assertTrue(first.getBackground() instanceof android.graphics.drawable.StateListDrawable);
    }

    @Test
    public void pagesFollowPageStatusInEveryPagerVersion() throws Exception {
        // page_status: switch pages first, then cooling, music, heating from the end
        boolean[] musicHidden = {true, true, true, true, true, false, true};
        boolean[] allShown = {true, true, true, true, true, true, true};
        List<String> specials = List.of("HeatingFragment", "CoolingPageFragment");
        int device = 50;
        for (int type : new int[]{149, 162, 165}) {
            bindOutputs();
            HdlComponent dlp = ComponentFactory.createComponent(1, device++, type, "DLP");
            Activity activity = open(dlp);
            reply(dlp, "page_status", musicHidden);
            List<String> shown = pages(activity);
            assertEquals(type + ": " + shown, 6, shown.size());
            assertEquals(type + ": " + shown, specials, shown.subList(4, 6));
            // a page hidden once comes back when page_status shows it again
            reply(dlp, "page_status", allShown);
            assertEquals(type + "", "MusicFragment", pages(activity).get(6));
            // and hidden again while the cooling page shows: it stays shown, now as the last page
            page(activity, 5);
            reply(dlp, "page_status", musicHidden);
            assertEquals(type + "", 5, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
            ButtonPanelFragmentTest.opened.pause().stop().destroy();
        }
    }

    @Test
    public void aHiddenSwitchPageIsLeftOutAndTheOthersMoveUp() throws Exception {
        boolean[] secondHidden = {true, false, true, true, true, true, true};
        boolean[] allShown = {true, true, true, true, true, true, true};
        List<String> specials = List.of("HeatingFragment", "CoolingPageFragment", "MusicFragment");
        int device = 90;
        for (int type : new int[]{149, 162, 165}) {
            bindOutputs();
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            HdlComponent dlp = ComponentFactory.createComponent(1, device++, type, "DLP");
            Activity activity = open(dlp);
            // hidden as the screen opens, and again once every page was built
            for (int round = 0; round < 2; round++) {
                reply(dlp, "page_status", secondHidden);
                assertEquals(type + "", specials, pages(activity).subList(3, 6));
                List<Integer> shown = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    shown.add(page(activity, i).getArguments().getInt("page"));
                }
                assertEquals(type + "", List.of(0, 2, 3), shown);
                reply(dlp, "page_status", allShown);
                pages(activity);
            }
            ButtonPanelFragmentTest.opened.pause().stop().destroy();
        }
    }

    @Test
    public void switchPagesFollowKeyStatesAfterPagingAwayAndBack() throws Exception {
        int device = 70;
        for (int type : new int[]{149, 162, 165}) {
            bindOutputs();
            // as on a device, a page's onStop unbinding gets no onServiceDisconnected
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            HdlComponent dlp = ComponentFactory.createComponent(1, device++, type, "DLP");
            Activity activity = open(dlp);
            // swiped page by page: the pager destroys page 0's view two pages away and builds it
            // again on return
            for (int position : new int[]{1, 2, 1}) {
                page(activity, position);
            }
            Fragment first = page(activity, 0);
            reply(dlp, "page_status_single_button-3", new Object[]{3, true});
            assertTrue(type + "", ((ToggleButton) first.getView().findViewById(R.id.toggleButton3)).isChecked());
            ButtonPanelFragmentTest.opened.pause().stop().destroy();
        }
    }

    @Test
    public void aReplacedPagerTakesItsPagesWithIt() throws Exception {
        int device = 80;
        for (int type : new int[]{149, 162, 165}) {
            bindOutputs();
            HdlComponent dlp = ComponentFactory.createComponent(1, device++, type, "DLP");
            FragmentActivity activity = (FragmentActivity) open(dlp);
            // another screen shown in the pager's place: no page of the pager stays behind
            Screens.show(activity, (HeatingFragment) HeatingFragment.newInstance(dlp, 1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type + "", 1, activity.getSupportFragmentManager().getFragments().size());
            ButtonPanelFragmentTest.opened.pause().stop().destroy();
        }
    }

    @Test
    public void switchPagesNumberTheirButtonsAcrossPages() throws Exception {
        ButtonPanelFragmentTest.Outputs outputs = bindOutputs();
        // four buttons a page: the second button of page 1 is output 6
        HdlComponent four = ComponentFactory.createComponent(1, 60, 149, "DLP");
        ((ToggleButton) page(open(four), 1).getView().findViewById(R.id.toggleButton2)).performClick();
        assertEquals(List.of("6:on"), outputs.sent);

        // eight buttons a page: output 10
        outputs = bindOutputs();
        HdlComponent eight = ComponentFactory.createComponent(1, 61, 162, "DLP");
        ((ToggleButton) page(open(eight), 1).getView().findViewById(R.id.toggleButton2)).performClick();
        assertEquals(List.of("10:on"), outputs.sent);

        // merged keys (first pair of page 1) send once and switch both buttons
        outputs = bindOutputs();
        HdlComponent merged = ComponentFactory.createComponent(1, 62, 165, "DLP");
        boolean[] keyMerge = new boolean[16];
        keyMerge[4] = true;
        reply(merged, "key_merge", keyMerge);
        Fragment second = page(open(merged), 1);
        ((ToggleButton) second.getView().findViewById(R.id.toggleButton1)).performClick();
        assertEquals(List.of("9:on"), outputs.sent);
        assertTrue(((ToggleButton) second.getView().findViewById(R.id.toggleButton2)).isChecked());
    }
}
