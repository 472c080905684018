/*
 * Hosts a ViewPager of a DLP panel's pages: enabled switch pages first, then heating, cooling and
 * music pages when the panel has and enables them. In onCreate the inherited component is cast to
 * a DlpComponent, which holds the enabled flags. configLoaded fills those flags from the
 * "page_status" array and then, on the UI thread, tells the adapter and the circle indicator to
 * recheck. The adapter's getCount, getItemPosition, getItem and getItemId all derive the layout
 * from the same flags, so they must agree on which position holds which page whenever any of them
 * changes.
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
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener.ConfigSource;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import lib.common.util.log.Logger;
import com.viewpagerindicator.CirclePageIndicator;

public class DlpPagerFragment extends BasePageFragment implements ConfigLoadListener {

	private static final Logger log = Logger.getLogger(DlpPagerFragment.class.getSimpleName(), Log.INFO);

	public static Fragment newInstance(Bundle args) {
		Fragment fragment = new DlpPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
		return DlpPagerFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
	}

	protected DlpComponent dlpComponent;

    @Override
	public void configLoaded(Config config, String configName, ConfigSource source) {
		// A null name means a whole config was loaded, so the page status is read in that case
		// too.
		if (configName == null || "page_status".equals(configName)) {
			log.info("Updating DLP pages");
			boolean[] pageStatus = (boolean[])config.get("page_status");

			if (pageStatus != null) {
				// Example: an 8-entry array on a panel with heating, music and cooling gives
				// heating from [7], music from [6], cooling from [5], and switch pages 0 to 4 from
				// [0] to [4]; a panel with music only takes music from [7] and pages from [0] to
				// [6].
				int subPages = 0;

				// The heating, music and cooling statuses are at the end of the list, in that order from the back
				if (dlpComponent.hasHeating()) {
					subPages++;
					dlpComponent.setHeatingEnabled(pageStatus[pageStatus.length - subPages]);
				}
				if (dlpComponent.hasMusic()) {
					subPages++;
					dlpComponent.setMusicEnabled(pageStatus[pageStatus.length - subPages]);
				}
				if (dlpComponent.hasCooling()) {
					subPages++;
					dlpComponent.setCoolingEnabled(pageStatus[pageStatus.length - subPages]);
				}

				// Every entry before the trailing sub-page flags is taken as one switch page, so
				// the array length decides how many pages get a status.
				for (int i = 0; i < pageStatus.length - subPages; ++i) {
					dlpComponent.setPageEnabled(i, pageStatus[i]);
				}

				// Before inflateContent has run there is no pager, but the flags are already
				// stored and an adapter made later reads them; the pager and indicator are views,
				// so the refresh is posted to the UI thread.
				if (pager != null && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// notifyDataSetChanged makes the pager call getItemPosition for each
							// live page fragment, which keeps, moves or drops it.
							pager.getAdapter().notifyDataSetChanged();
							pageIndicator.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dlp, container, false);

		pager = (ViewPager)view.findViewById(R.id.pager);
		pager.setAdapter(new DlpPageAdapter(getChildFragmentManager()));
		pager.setCurrentItem(currentPage);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipe-to-refresh is active only while the first page is shown.
				refreshLayout.setEnabled(position == 0);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		pageIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);

		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every adapter method reads this field; a component that is not a DlpComponent throws
		// ClassCastException here.
		dlpComponent = (DlpComponent)component;
    }

	@Override
	protected int refreshInterval() {
		return 30;
	}

	/**
	 * Switch pages fill the positions from 0 up to the first sub-page, then heating, cooling and
	 * music take the last enabled slots. Example with all three enabled and a count of 6: switch
	 * pages at 0 to 2, heating at 3, cooling at 4, music at 5.
	 */
	protected class DlpPageAdapter extends FragmentPagerAdapter {

		public DlpPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return dlpComponent.getPageCount(true);
		}

		@Override
		public int getItemPosition(Object object) {
			// The order is: switch pages, then heating, cooling and music at the end.
			// POSITION_NONE removes a page.

			int count = getCount();

			// Music is always last when enabled; a page that exists but is disabled returns
			// POSITION_NONE so the pager removes it.
			if (dlpComponent.hasMusic() && object instanceof MusicFragment) {
				return dlpComponent.isMusicEnabled() ? count - 1 : POSITION_NONE;
			}
			else if (dlpComponent.hasCooling() && object instanceof CoolingPageFragment) {
				// Cooling sits just before music when music is on, else last.
				return dlpComponent.isCoolingEnabled() ? (dlpComponent.isMusicEnabled() ? count - 2 : count - 1) : POSITION_NONE;
			}
			else if (dlpComponent.hasHeating() && object instanceof HeatingFragment) {
				// Heating is third from the end with both others on, last with neither, and second
				// from the end with one of them; example: heating and cooling on, music off, count
				// 4 puts heating at 2.
				return dlpComponent.isHeatingEnabled() ? (dlpComponent.isMusicEnabled() && dlpComponent.isCoolingEnabled() ? count - 3 : (!dlpComponent.isMusicEnabled() && !dlpComponent.isCoolingEnabled() ? count - 1 : count - 2)) : POSITION_NONE;
			}
			else if (object instanceof SwitchPageFragment) {
				// A switch page takes the place of its own pageIndex among the enabled pages, or is
				// removed when that page is disabled.
				int pageIndex = ((SwitchPageFragment)object).pageIndex;
				return dlpComponent.isPageEnabled(pageIndex) ? dlpComponent.getShownPosition(pageIndex) : POSITION_NONE;
			}

			// Any other fragment, including sub-pages the panel lacks, is dropped.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// Walks the same slots as getItemPosition from the end: count-1 takes the first
			// enabled of music, cooling and heating; count-2 and count-3 only hold a sub-page when
			// the later slots are already taken; anything else falls through to a switch page.
			int count = getCount();

			if (count - 1 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					return MusicFragment.newInstance(dlpComponent, databaseId);
				}
				else if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
					return CoolingPageFragment.newInstanceForComponent(dlpComponent, databaseId);
				}
				else if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
					return HeatingFragment.newInstance(dlpComponent, databaseId);
				}
				else {
					return SwitchPageFragment.newInstanceForPage(dlpComponent, dlpComponent.getShownPage(position), databaseId);
				}
			}
			else if (count - 2 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
						return CoolingPageFragment.newInstanceForComponent(dlpComponent, databaseId);
					}
					else if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
						return HeatingFragment.newInstance(dlpComponent, databaseId);
					}
					else {
						return SwitchPageFragment.newInstanceForPage(dlpComponent, dlpComponent.getShownPage(position), databaseId);
					}
				}
				else if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled() && dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
					return HeatingFragment.newInstance(dlpComponent, databaseId);
				}
			}
			else if (count - 3 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
						if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
							return HeatingFragment.newInstance(dlpComponent, databaseId);
						}
						else {
							return SwitchPageFragment.newInstanceForPage(dlpComponent, dlpComponent.getShownPage(position), databaseId);
						}
					}
				}
			}

			return SwitchPageFragment.newInstanceForPage(dlpComponent, dlpComponent.getShownPage(position), databaseId);
		}

		/**
		 * FragmentPagerAdapter names and finds its kept fragments by this id, so each branch
		 * mirrors getItem. The id is startTime plus subnet times device id times 255, plus 6 for
		 * music, 5 for cooling, 4 for heating or the page index for a switch page. Example: subnet
		 * 1, device 2 and music last gives startTime + 510 + 6.
		 */
		@Override
		public long getItemId(int position) {
			int count = getCount();

			if (count - 1 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 6L;
				}
				else if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
					return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 5L;
				}
				if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
					return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 4L;
				}
				else {
					// The highest enabled switch page among 1 to 4, or else page 0.
					return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + (dlpComponent.isPageEnabled(4) ? 4 : dlpComponent.isPageEnabled(3) ? 3 : dlpComponent.isPageEnabled(2) ? 2 : dlpComponent.isPageEnabled(1) ? 1 : 0);
				}
			}
			else if (count - 2 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
						return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 5L;
					}
					else if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
						return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 4L;
					}
					else {
						return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + (dlpComponent.isPageEnabled(4) ? 4 : dlpComponent.isPageEnabled(3) ? 3 : dlpComponent.isPageEnabled(2) ? 2 : dlpComponent.isPageEnabled(1) ? 1 : 0);
					}
				}
				else if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled() && dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
					return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 4L;
				}
			}
			if (count - 3 == position) {
				if (dlpComponent.hasMusic() && dlpComponent.isMusicEnabled()) {
					if (dlpComponent.hasCooling() && dlpComponent.isCoolingEnabled()) {
						if (dlpComponent.hasHeating() && dlpComponent.isHeatingEnabled()) {
							return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + 4L;
						}
					}
				}
			}

			// Otherwise the id is that of the switch page shown at the position. The result is -1
			// when none is enabled.
			int i = dlpComponent.getShownPage(position);
			if (dlpComponent.isPageEnabled(i)) {
				return startTime + dlpComponent.getSubnet() * dlpComponent.getDeviceId() * 255 + i;
			}

			return -1L;
		}
	}
}
