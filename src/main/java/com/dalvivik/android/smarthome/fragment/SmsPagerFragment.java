/*
 * Holds two swipeable pages for one component. Page 0 is an SmsSummaryFragment and page 1 an
 * SmsMessagesFragment, both built for the same component and databaseId. inflateContent attaches
 * the adapter, restores currentPage and binds the page indicator to the pager. Page changes switch
 * refreshLayout so that it is enabled only on the first page. configLoaded ignores updates, and
 * the child pages handle their own config.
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
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.viewpagerindicator.CirclePageIndicator;

import lib.common.util.log.Logger;

public class SmsPagerFragment extends BasePageFragment implements ComponentConfigCache.ConfigLoadListener {

    private static final Logger LOG = Logger.getLogger(SmsPagerFragment.class.getSimpleName(), Log.INFO);

    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new SmsPagerFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    protected int refreshInterval() {
        return 30;
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // FragmentPagerAdapter names each page fragment it adds by getItemId, and here it adds
        // them to the activity's fragment manager.
        pager.setAdapter(new SmsPagerAdapter(getActivity().getSupportFragmentManager()));
        // currentPage is set before the listener is added, so restoring it does not call
        // onPageSelected.
        pager.setCurrentItem(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
            /* while page is first page refresh is enabled, otherwise disabled */
                refreshLayout.setEnabled(page == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The indicator is bound after setAdapter because it reads the pager's adapter.
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);

        return rootView;
    }


    /**
     * Ignores every config update; each child page handles its own.
     */
    @Override
    public void configLoaded(Config config, String configKey, ConfigSource configSource) {
    }

    protected class SmsPagerAdapter extends FragmentPagerAdapter {

        public SmsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal the number of non-null cases in getItem(); any higher value reaches the default
            // branch.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Example: subnet 2 and device 10 add 2 * 10 * 255 = 5100 on top of startTime and
            // super.getItemId(position). A subnet or device of 0 adds nothing, and pairs with the same
            // product add the same amount.
            return startTime + (component.getSubnet() * component.getDeviceId() * 255) +
                    super.getItemId(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment; positions other than 0 and 1 return null.
            switch (position) {
                case 0:
                    return SmsSummaryFragment
                            .newInstanceForComponent(component, databaseId);
                case 1:
                    return SmsMessagesFragment
                            .newInstanceForComponent(component, databaseId);
                default:
                    return null;
            }
        }

    }

}
