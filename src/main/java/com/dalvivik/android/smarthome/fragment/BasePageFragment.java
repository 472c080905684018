/*
 * Remembers which pager page was showing for a component. onCreate loads the saved start page for
 * the component's subnet and device id into currentPage, and onStop stores the pager's current
 * item back under the same subnet and device id. A subclass must assign pager before onStop runs.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.viewpagerindicator.CirclePageIndicator;
import lib.common.util.log.Logger;

public abstract class BasePageFragment extends ComponentFragment implements ConfigLoadListener {

    private static final Logger LOG = Logger.getLogger(BasePageFragment.class.getSimpleName(), Log.INFO);

    protected ViewPager pager;
    protected CirclePageIndicator pageIndicator;
    protected int currentPage;
    /**
     * Set in each onCreate. DlpPagesFragment2 adds it into every page id its adapter returns.
     */
    protected long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPage = settings.getStartPage(component.getSubnet(), component.getDeviceId());

        startTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        currentPage = pager.getCurrentItem();

        settings.setStartPage(component.getSubnet(), component.getDeviceId(), currentPage);

        super.onStop();
    }
}
