/*
 * Shows a DLP component as a swipeable set of pages: a ViewPager whose adapter builds one switch
 * page per enabled page index, followed at the end by optional heating, cooling and music pages.
 * configLoaded copies the page_status flags from the config into the DlpComponent and then asks
 * the adapter and page indicator to rebuild, so the adapter's getCount, getItem, getItemPosition
 * and getItemId must all agree on the same layout of positions. onCreate must run before any of
 * these, since they all read hdlComponent, which it sets. The refresh layout is enabled only while
 * the first page is selected.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import lib.common.util.log.Logger;

public class DlpPagesFragment extends BasePageFragment implements ComponentConfigCache.ConfigLoadListener {

    private static final Logger LOG = Logger.getLogger(DlpPagesFragment.class.getSimpleName(), Log.INFO);

    /**
     * Same object as component, cast once in onCreate; configLoaded writes the page and sub-page
     * flags through it and the adapter reads them back to lay out positions.
     */
    protected DlpComponent hdlComponent;

    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new DlpPagesFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    /**
     * Packs the component and database id into an argument bundle with
     * ComponentFragment.componentArguments and hands it to newInstance.
     */
    public static Fragment create(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(Config config, String key, ComponentConfigCache.ConfigLoadListener.ConfigSource source) {

        // A null key is handled like a page_status key, so a load that names no key also refreshes
        // the pages.
        if (key == null || "page_status".equals(key)) {

            LOG.debug("Updating DLP pages");

            // The cast needs the stored value to be a boolean array, or it throws
            // ClassCastException; a missing value leaves every flag and page unchanged.
            boolean[] pageStatus = (boolean[]) config.get("page_status");
            if (pageStatus != null) {

                // The trailing entries hold the flags of the heating, music and cooling pages
                int subPages = 0;

                // Example: with heating, music and cooling all extended and 8 flags, heating reads
                // index 7, music index 6 and cooling index 5, subPages ends at 3, and indices 0 to
                // 4 become page flags. A sub-page that is not extended takes no slot, so the ones
                // after it shift one place toward the end.
                if (hdlComponent.isHeatingExtended()) {
                    hdlComponent.setHeatingEnabled(pageStatus[pageStatus.length - 1]);
                    subPages++;
                }
                if (hdlComponent.isMusicExtended()) {
                    hdlComponent.setMusicEnabled(pageStatus[pageStatus.length - subPages - 1]);
                    subPages++;
                }
                if (hdlComponent.isCoolingExtended()) {
                    hdlComponent.setCoolingEnabled(pageStatus[pageStatus.length - subPages - 1]);
                    subPages++;
                }

                // Only the entries before the consumed trailing flags are page flags; with no
                // extended sub-page, every entry is one.
                for (int page=0; page < pageStatus.length - subPages; page++) {
                    hdlComponent.setPageEnabled(page, pageStatus[page]);
                }

                // runOnUiThread makes the adapter and indicator refresh happen on the UI thread,
                // whatever thread delivers the config. Before the view exists or once the fragment
                // is detached, the refresh is skipped, and the flags set above take effect the
                // next time the adapter builds pages.
                if (pager != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pager.getAdapter().notifyDataSetChanged();
                            pageIndicator.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Maps pager positions to pages. Switch pages come first, then the sub-pages at the end in the
     * order heating, cooling, music, each present only when it is both enabled and extended. The
     * four overridden methods repeat this layout and must be changed together.
     */
    protected class DlpPagerAdapter extends FragmentPagerAdapter {

        public DlpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The position checks below assume this count includes the shown sub-pages at its end.
            return hdlComponent.getPageCount(true);
        }

        @Override
        public int getItemPosition(Object object) {

            // Called for each existing page after notifyDataSetChanged. Returning a position keeps
            // the fragment, while POSITION_NONE makes the pager drop it so getItem builds a fresh
            // one.
            int itemCount = getCount();

            // A music fragment stays at the last position only while music is also extended; if
            // music is enabled but not extended, it is dropped, and if music is disabled it falls
            // through to the final POSITION_NONE.
            if (hdlComponent.isMusicEnabled() && object instanceof MusicFragment) {
                if (hdlComponent.isMusicExtended()) {
                    int musicPageIndex = itemCount - 1;
                    return musicPageIndex;
                }
                return POSITION_NONE;
            }
            if (hdlComponent.isCoolingEnabled() && object instanceof CoolingPageFragment) {
                if (hdlComponent.isCoolingExtended()) {
                    // Cooling sits one place before music whenever music is extended and enabled.
                    int coolingPageIndex = itemCount-1;
                    if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended()) {
                        coolingPageIndex--;
                    }
                    return coolingPageIndex;
                }
                return POSITION_NONE;
            }
            if (hdlComponent.isHeatingEnabled() && object instanceof HeatingFragment) {
                if (hdlComponent.isHeatingExtended()) {
                    // Heating moves back one place for each of music and cooling that is extended
                    // and enabled. With all three shown, heating is at count - 3.
                    int heatingPageIndex = itemCount-1;
                    boolean music = hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended();
                    boolean cooling = hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended();
                    if (music && cooling) {
                        heatingPageIndex -= 2;
                    }
                    else if (music || cooling) {
                        heatingPageIndex--;
                    }
                    return heatingPageIndex;
                }
                return POSITION_NONE;
            }
            // A switch page is kept only while its own page index is still enabled, at the place
            // that page takes among the enabled pages.
            if (object instanceof ToggleSwitchFragment && hdlComponent.isPageEnabled(((ToggleSwitchFragment) object).pageIndex)) {
                return hdlComponent.getShownPosition(((ToggleSwitchFragment) object).pageIndex);
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int index) {

            // Sub-pages are resolved from the end of the list backwards. Any position not claimed
            // by a sub-page becomes the switch page shown there (see DlpComponent.getShownPage).
            int itemCount = getCount();

            // Example: with a count of 6 and music and cooling both shown, index 5 is music, index
            // 4 is cooling and indices 0 to 3 are switch pages; with only heating shown, index 5
            // is heating.
            if (itemCount-1 == index) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended()) {
                    return MusicFragment.newInstance(hdlComponent, databaseId);
                }
                else if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended()) {
                    return CoolingPageFragment.newInstanceForComponent(hdlComponent, databaseId);
                }
                else if (hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                    return HeatingFragment.newInstance(hdlComponent, databaseId);
                }
                return ToggleSwitchFragment.newInstance(hdlComponent, hdlComponent.getShownPage(index), databaseId);
            }
            else if (itemCount-2 == index) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended()) {
                    if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended()) {
                        return CoolingPageFragment.newInstanceForComponent(hdlComponent, databaseId);
                    }
                    else if (hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                        return HeatingFragment.newInstance(hdlComponent, databaseId);
                    }
                    return ToggleSwitchFragment.newInstance(hdlComponent, hdlComponent.getShownPage(index), databaseId);
                }
                else if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended() && hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                    return HeatingFragment.newInstance(hdlComponent, databaseId);
                }
            }
            else if (itemCount-3 == index) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended() &&
                    hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended() &&
                    hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended() ) {

                    return HeatingFragment.newInstance(hdlComponent, databaseId);
                }
                else {
                    return ToggleSwitchFragment.newInstance(hdlComponent, hdlComponent.getShownPage(index), databaseId);
                }
            }

            return ToggleSwitchFragment.newInstance(hdlComponent, hdlComponent.getShownPage(index), databaseId);
        }

        /**
         * FragmentPagerAdapter uses this id to find a fragment it already made, so a position must
         * keep its id while it shows the same page. Each id is startTime plus subnet times device
         * id times 255 plus an offset: 6 for music, 5 for cooling, 4 for heating, and the page
         * index for switch pages. Example: subnet 1 and device id 2 give startTime + 516 for
         * music.
         */
        @Override
        public long getItemId(int position) {

            int itemCount = getCount();

            // The branches mirror getItem, so each position gets the id that matches the fragment
            // getItem builds there.
            if (itemCount-1 == position) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended()) {
                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 6L;
                }
                else if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended()) {
                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 5L;
                }
                else if (hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 4L;
                }
                else {
                    // The offset for a last switch page is the highest enabled page among 1 to 4,
                    // or 0 when none of them is enabled.
                    int lastPage = 0;
                    if (hdlComponent.isPageEnabled(4)) {
                        lastPage = 4;
                    }
                    else if (hdlComponent.isPageEnabled(3)) {
                        lastPage = 3;
                    }
                    else if (hdlComponent.isPageEnabled(2)) {
                        lastPage = 2;
                    }
                    else if (hdlComponent.isPageEnabled(1)) {
                        lastPage = 1;
                    }
                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + lastPage;
                }
            }
            else if (itemCount-2 == position) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended()) {
                    if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended()) {
                        return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 5L;
                    }
                    else if (hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                        return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 4L;
                    }
                    else {
                        int lastPage = 0;
                        if (hdlComponent.isPageEnabled(4)) {
                            lastPage = 4;
                        }
                        else if (hdlComponent.isPageEnabled(3)) {
                            lastPage = 3;
                        }
                        else if (hdlComponent.isPageEnabled(2)) {
                            lastPage = 2;
                        }
                        else if (hdlComponent.isPageEnabled(1)) {
                            lastPage = 1;
                        }
                        return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + lastPage;
                    }
                }
                else if (hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended() && hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended()) {
                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 4L;
                }
            }
            else if (itemCount-3 == position) {
                if (hdlComponent.isMusicEnabled() && hdlComponent.isMusicExtended() &&
                        hdlComponent.isCoolingEnabled() && hdlComponent.isCoolingExtended() &&
                        hdlComponent.isHeatingEnabled() && hdlComponent.isHeatingExtended() ) {

                    return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + 4L;
                }
            }

            // A switch page is given the id of the page shown at its position. If no page is
            // enabled, -1 is returned.
            int pageIndex = hdlComponent.getShownPage(position);
            // Example: with subnet 1 and device id 2, a switch page showing page 3 gets startTime
            // + 513.
            if (hdlComponent.isPageEnabled(pageIndex)) {
                return startTime + hdlComponent.getSubnet()*hdlComponent.getDeviceId() * 255 + pageIndex;
            }

            return -1L;
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_dlp, container, false);

        pager = rootView.findViewById(R.id.pager);
        // The adapter uses the child fragment manager, so the page fragments are nested in this
        // fragment. currentPage is applied only after the adapter is set, because the pager needs
        // an adapter to select a page.
        pager.setAdapter(new DlpPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Enabling refreshLayout only at position 0 makes the refresh gesture available on
                // the first page alone.
                refreshLayout.setEnabled(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageIndicator = rootView.findViewById(R.id.indicator);
        // The indicator is bound after the adapter is set, and configLoaded refreshes it together
        // with the adapter whenever the page list changes.
        pageIndicator.setViewPager(pager);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate. The cast throws ClassCastException if component is not a
        // DlpComponent, and every adapter method and configLoaded depend on this field being set.
        hdlComponent = (DlpComponent) component;
    }

    @Override
    protected int refreshInterval() {
        return 30;
    }
}
