/*
 * Shows a DLP component's pages in a ViewPager with a circle indicator: switch pages first, then
 * whichever of the heating, cooling and music pages are visible, in that order. configLoaded
 * copies the "page_status" flags into the DlpComponent's visibility setters. It then posts to the
 * UI thread so the adapter and indicator recount. The inner adapter works only from that component
 * state: getItem builds the fragment for a position, getItemPosition moves or drops existing
 * fragments after a change, and getItemId gives each page an id built from startTime, subnet and
 * device id.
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.viewpagerindicator.CirclePageIndicator;
import lib.common.util.log.Logger;

public class DlpPagesFragment2 extends BasePageFragment implements ConfigLoadListener {

    private static final Logger LOG = Logger.getLogger(DlpPagesFragment2.class.getSimpleName(), Log.INFO);

    protected DlpComponent pageComponent;

    public static Fragment newInstance(Bundle extras) {
        Fragment f = new DlpPagesFragment2();
        f.setArguments(extras);
        return f;
    }

    public static Fragment newComponentInstance(HdlComponent hdlComponent, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(hdlComponent, 0, databaseId));
    }


    @Override
    public void configLoaded(Config config, String key, ConfigSource source) {
        // A null key means the whole config was loaded. Any key other than "page_status" is
        // ignored here.
        if (key == null || "page_status".equals(key)) {
            LOG.info("Updating DLP pages");

            boolean[] pageStatus =
                    (boolean[]) config.get("page_status");

            // Without a stored value, visibility and the shown pages stay as they are.
            if (pageStatus != null) {
                // Regular switch pages come first; the optional special pages are read from the end
                int index = 0;

                // index is pre-incremented, so the first special page the component has reads the
                // last flag. For example, a component with heating, music and cooling pages and 8
                // flags reads heating from [7], music from [6] and cooling from [5]. A special
                // page the component lacks takes no flag.
                if (pageComponent.hasHeatingPage()) {
                    pageComponent.setHeatingPageVisible(pageStatus[
                            pageStatus.length -
                                    ++index]
                    );
                }

                if (pageComponent.hasMusicPage()) {
                    pageComponent.setMusicPageVisible(pageStatus[
                            pageStatus.length - ++index]
                    );
                }

                if (pageComponent.hasCoolingPage()) {
                    pageComponent.setCoolingPageVisible(pageStatus[
                            pageStatus.length - ++index]
                    );
                }

                // The leading flags, all but the index special ones, set the switch pages. In the
                // example above, flags 0 to 4 set switch pages 0 to 4.
                for (int i = 0; i < pageStatus.length - index; i++) {
                    pageComponent.setSwitchPageVisible(i, pageStatus[i]);
                }

                // pager is null until inflateContent has run. The update is posted to the UI
                // thread, where the pager's views are changed. notifyDataSetChanged makes the
                // pager call getCount and getItemPosition again.
                if (pager != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            pager.getAdapter().notifyDataSetChanged();
                            pageIndicator.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int refreshInterval() {
        // Handed to ComponentFragment as this fragment's refresh interval; SwitchPageFragment2
        // returns -1 instead.
        return 30;
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dlp, container, false);

        pager =
                (ViewPager) v.findViewById(R.id.pager);

        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pager.setAdapter(new DlpPagerAdapter(getChildFragmentManager()));
        // currentPage holds the saved start page read in BasePageFragment.onCreate.
        pager.setCurrentItem(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // refreshLayout is enabled only while the first page is selected.
                refreshLayout.setEnabled(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageIndicator =
                (CirclePageIndicator) v.findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // component is already set once super.onCreate returns, since BasePageFragment reads it
        // there. The cast fails with ClassCastException for a component that is not a
        // DlpComponent. pageComponent must be set before configLoaded or the adapter use it.
        pageComponent = (DlpComponent) component;
    }

    /**
     * Maps pager positions to page fragments using only pageComponent's has and visible state. Its
     * three methods must agree on which position each special page occupies.
     */
    protected class DlpPagerAdapter extends FragmentPagerAdapter {

        public DlpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // getItem, getItemPosition and getItemId compare positions against this count to find
            // the tail pages.
            return pageComponent.getPageCount(true);
        }

        @Override
        public Fragment getItem(int position) {
            // Special pages fill the tail positions; every other position is the switch page shown
            // there (see DlpComponent.getShownPage).
            int count = getCount();
            // The last position is music if it is visible, else cooling, else heating, else a
            // switch page. For example, with music and heating visible, cooling hidden and a count
            // of 6, position 5 is music, 4 is heating and 0 to 3 are switch pages.
            if (count - 1 == position) {
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    return MusicFragment.newInstance(pageComponent, databaseId);
                } else if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                    return CoolingPageFragment.newInstanceForComponent(pageComponent, databaseId);
                } else if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                    return HeatingFragment.newInstance(pageComponent, databaseId);
                } else {
                    return SwitchPageFragment2.newComponentInstance(pageComponent, pageComponent.getShownPage(position), databaseId);
                }
            } else if (count - 2 == position) {
                // When music is visible, second to last is cooling, else heating, else a switch
                // page. Without music it is heating only when both heating and cooling are
                // visible; otherwise it falls through to the switch page at the end.
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    // Also music page
                    if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                        return CoolingPageFragment.newInstanceForComponent(pageComponent, databaseId);
                    } else if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                        // Heating
                        return HeatingFragment.newInstance(pageComponent, databaseId);
                    } else {
                        return SwitchPageFragment2.newComponentInstance(pageComponent, pageComponent.getShownPage(position), databaseId);
                    }
                } else if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible() && pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                    return HeatingFragment.newInstance(pageComponent, databaseId);
                }
            } else if (count - 3 == position) {
                // Third to last is a special page only when music, cooling and heating are all
                // visible, and it is heating then.
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    // Also music page
                    if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                        // Cooling page
                        if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                            return HeatingFragment.newInstance(pageComponent, databaseId);
                        } else {
                            return SwitchPageFragment2.newComponentInstance(pageComponent, pageComponent.getShownPage(position), databaseId);
                        }
                    }
                }
            }

            // Every position not claimed above is a switch page, found through the component's
            // getShownPage.
            return SwitchPageFragment2.newComponentInstance(pageComponent, pageComponent.getShownPage(position), databaseId);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager remove the fragment, and getItem then builds
            // whatever page now belongs at that place. Any other value is the fragment's new
            // position.
            int count = getCount();

            if (pageComponent.hasMusicPage() && object instanceof MusicFragment) {
                return pageComponent.isMusicPageVisible() ? count - 1 : POSITION_NONE;
            } else if (pageComponent.hasCoolingPage() && object instanceof CoolingPageFragment) {
                if (pageComponent.isCoolingPageVisible()) {
                    if (pageComponent.isMusicPageVisible()) {
                        // Music page shown after the cooling page
                        return count - 2;
                    } else {
                        // No music page shown
                        return count - 1;
                    }
                }

                return POSITION_NONE;
            } else if (pageComponent.hasHeatingPage() && object instanceof HeatingFragment) {
                if (pageComponent.isHeatingPageVisible()) {
                    // Heating sits before each visible later page. With both music and cooling
                    // visible it is third from last, with neither it is last, and with one of them
                    // it is second to last.
                    if (pageComponent.isMusicPageVisible() && pageComponent.isCoolingPageVisible()) {
                        // Music and cooling pages shown
                        return count - 3;
                    } else if (!pageComponent.isMusicPageVisible() && !pageComponent.isCoolingPageVisible()) {
                        return count - 1;
                    } else {
                        return count - 2;
                    }
                }

                return POSITION_NONE;
            } else if (object instanceof SwitchPageFragment2) {
                // A hidden switch page falls through to POSITION_NONE.
                if (pageComponent.isSwitchPageVisible(((SwitchPageFragment2) object).page)) {
                    // A visible switch page takes the place of its page among the visible ones.
                    return pageComponent.getShownPosition(((SwitchPageFragment2) object).page);
                }
            }

            return POSITION_NONE;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter uses this id to find a fragment it already made. Ids are
            // startTime + subnet * deviceId * 255 plus an offset: 6 for music, 5 for cooling, 4
            // for heating and the page index for switch pages. Example: startTime T, subnet 1 and
            // device 2 give a base of T + 510, so music gets T + 516.
            int count = getCount();

            if (count - 1 == position) {
                // Last page
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    return startTime + pageComponent.getSubnet() *
                            pageComponent.getDeviceId() * 255 + 6;
                } else if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                    return startTime + pageComponent.getSubnet() *
                            pageComponent.getDeviceId() * 255 + 5;
                } else if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                    return startTime + pageComponent.getSubnet() *
                            pageComponent.getDeviceId() * 255 + 4;
                } else {
                    // When a switch page is last, it takes the id of the highest visible switch
                    // page among 1 to 4, or offset 0 if none of those is visible.
                    long startId = startTime + pageComponent.getSubnet() *
                            pageComponent.getDeviceId() * 255;

                    // Use last regular page ID
                    if (pageComponent.isSwitchPageVisible(4)) {
                        return startId + 4;
                    } else if (pageComponent.isSwitchPageVisible(3)) {
                        return startId + 3;
                    } else if (pageComponent.isSwitchPageVisible(2)) {
                        return startId + 2;
                    } else if (pageComponent.isSwitchPageVisible(1)) {
                        return startId + 1;
                    } else {
                        return startId;
                    }
                }
            } else if (count - 2 == position) {
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    // Also music page
                    if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                        return startTime + pageComponent.getSubnet() *
                                pageComponent.getDeviceId() * 255 + 5;
                    } else if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                        return startTime + pageComponent.getSubnet() *
                                pageComponent.getDeviceId() * 255 + 4;
                    } else {
                        // Same base as the other branches, with startTime added in each return
                        // below.
                        int startId = pageComponent.getSubnet() *
                                pageComponent.getDeviceId() * 255;

                        // Use last regular page ID
                        if (pageComponent.isSwitchPageVisible(4)) {
                            return startTime + startId + 4;
                        } else if (pageComponent.isSwitchPageVisible(3)) {
                            return startTime + startId + 3;
                        } else if (pageComponent.isSwitchPageVisible(2)) {
                            return startTime + startId + 2;
                        } else if (pageComponent.isSwitchPageVisible(1)) {
                            return startTime + startId + 1;
                        } else {
                            return startTime + startId;
                        }
                    }
                } else if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible() && pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                    return startTime + pageComponent.getSubnet() *
                            pageComponent.getDeviceId() * 255 + 4;
                }
            } else if (count - 3 == position) {
                if (pageComponent.hasMusicPage() && pageComponent.isMusicPageVisible()) {
                    // Also music page
                    if (pageComponent.hasCoolingPage() && pageComponent.isCoolingPageVisible()) {
                        // Cooling page
                        if (pageComponent.hasHeatingPage() && pageComponent.isHeatingPageVisible()) {
                            return startTime + pageComponent.getSubnet() *
                                    pageComponent.getDeviceId() * 255 + 4;
                        }
                    }
                }
            }

            // The switch page shown at this position
            int i = pageComponent.getShownPage(position);
            // Only a visible switch page gets an id from this step.
            if (pageComponent.isSwitchPageVisible(i)) {
                return startTime + pageComponent.getSubnet() *
                        pageComponent.getDeviceId() * 255 + i;
            }

            // Returned when no switch page is visible.
            return -1;
        }
    }

}
