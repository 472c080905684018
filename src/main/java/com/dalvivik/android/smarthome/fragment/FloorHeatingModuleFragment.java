/*
 * Hosts a floor heating module in a ViewPager: page 0 is FloorHeatingSummaryFragment and pages 1
 * to channelCount are FloorHeatingChannelFragment for channels 1 to N. onCreate reads the channel
 * count from the component, inflateContent builds the adapter and the circle page indicator, and
 * onChannelSelected turns a 0-based row index from the summary into the matching channel page.
 * Pull-to-refresh is enabled only while the summary page is selected.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.component.FloorHeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.viewpagerindicator.CirclePageIndicator;

import lib.common.util.log.Logger;

/**
 * Display of floor heating modules
 */
public class FloorHeatingModuleFragment extends BasePageFragment implements
        ConfigLoadListener, FloorHeatingSummaryFragment.ChannelSelectListener {

    static {
        // Creates an INFO-level logger for this class name; the result is not stored.
        Logger.getLogger(FloorHeatingModuleFragment.class.getSimpleName(), Log.INFO);
    }

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new FloorHeatingModuleFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(HdlComponent component, int databaseId) {
        return newInstance(componentArguments(component, 0, databaseId));
    }

    /**
     * Set in onCreate before the view is inflated; the adapter's page count depends on it.
     */
    protected int channelCount;

    @Override
    public void configLoaded(Config config, String key,
            ConfigSource configSource) {
        // Not used
    }

    @Override
    public void onChannelSelected(int channelIndex) {
        // Example: channelIndex 2, the third summary row, scrolls smoothly to page 3, which shows
        // channel 3. Does nothing before the pager has been inflated.
        if (pager != null) {
            pager.setCurrentItem(channelIndex + 1, true);
        }
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_heating_module,
                container, false);

        // Bind page layout
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Pages live in the activity's fragment manager, not a child manager; getItemId below
        // shapes the ids they are stored under.
        FloorHeatingPagerAdapter adapter = new FloorHeatingPagerAdapter(getActivity()
                .getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pull-to-refresh is enabled only when position is 0, the summary page.
                refreshLayout.setEnabled(position == 0);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses getChannelCount() of the component as the channel count. The component must be a
        // FloorHeatingComponent or the cast throws ClassCastException.
        channelCount = ((FloorHeatingComponent) component).getChannelCount();
    }

    @Override
    protected int refreshInterval() {
        return 30;
    }

    protected class FloorHeatingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public FloorHeatingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One summary page plus one per channel; with 4 channels the positions run from 0 to
            // 4.
            return channelCount + 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return FloorHeatingSummaryFragment.newInstance(component,
                        databaseId);
            } else {
                // The page position doubles as the 1-based channel number.
                return FloorHeatingChannelFragment.newInstanceForChannel(
                        component, databaseId, position);
            }
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter finds existing page fragments by this id, so adding startTime
            // and subnet times device id times 255 changes the ids when either differs. Example:
            // subnet 1, device 12, position 2 gives startTime + 3060 + 2.
            return startTime
                    + (component.getSubnet() * component.getDeviceId() * 255)
                    + super.getItemId(position);
        }

    }

}
