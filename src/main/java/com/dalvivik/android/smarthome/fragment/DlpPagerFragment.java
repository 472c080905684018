package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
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

/**
 * Pager of a DLP component's pages: enabled switch pages first, then heating, cooling and music.
 * Which pages show comes from the page_status config.
 */
public class DlpPagerFragment extends BasePageFragment implements ConfigLoadListener {

	private static final Logger log = Logger.getLogger(DlpPagerFragment.class.getSimpleName(), 4);

	public static Fragment newInstance(Bundle args) {
		Fragment fragment = new DlpPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
		return DlpPagerFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
	}

	protected DlpComponent component3;

    @Override
	public void configLoaded(Config config, String configName, ConfigSource source) {
		if (configName == null || "page_status".equals(configName)) {
			log.info("Updating DLP pages");
			boolean[] pageStatus = (boolean[])config.get("page_status");

			if (pageStatus != null) {
				int loop = 0;

				// The heating, music and cooling statuses are at the end of the list, in that order from the back
				if (component3.hasHeating()) {
					loop++;
					// Example: length 7 with all three present gives heating [6], music [5] and
					// cooling [4].
					component3.setHeatingEnabled(pageStatus[pageStatus.length - loop]);
				}
				if (component3.hasMusic()) {
					loop++;
					component3.setMusicEnabled(pageStatus[pageStatus.length - loop]);
				}
				if (component3.hasCooling()) {
					loop++;
					component3.setCoolingEnabled(pageStatus[pageStatus.length - loop]);
				}

				// The rest are switch pages; in the example these are indexes 0 to 3.
				for (int i = 0; i < pageStatus.length - loop; ++i) {
					component3.setPageEnabled(i, pageStatus[i]);
				}

				if (pager != null && getActivity() != null) {
					// Config may arrive off the main thread, and the adapter and indicator must be
					// updated on the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This makes the pager call getItemPosition() for each existing page,
							// which keeps or removes it.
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
				// Pull-to-refresh is enabled only on the first page.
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

		// component is set by the superclass onCreate(). The cast assumes only DLP components
		// reach this pager.
		component3 = (DlpComponent)component;
    }

	@Override
	protected int refreshInterval() {
		return 30;
	}

	protected class DlpPageAdapter extends FragmentPagerAdapter {

		public DlpPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return component3.getPageCount(true);
		}

		@Override
		public int getItemPosition(Object object) {
			// The order is: switch pages, then heating, cooling and music at the end.
			// -1 keeps a page where it is, -2 removes it.

			int count = getCount();

			if (component3.hasMusic() && object instanceof MusicFragment) {
				return component3.isMusicEnabled() ? count - 1 : -2;
			}
			else if (component3.hasCooling() && object instanceof CoolingPageFragment) {
				// Cooling is second to last when music is shown, and last otherwise.
				return component3.isCoolingEnabled() ? (component3.isMusicEnabled() ? count - 2 : count - 1) : -2;
			}
			else if (component3.hasHeating() && object instanceof HeatingFragment) {
				// Heating is at count - 3 when both music and cooling show, at count - 1 when
				// neither does, and at count - 2 when only one does.
				return component3.isHeatingEnabled() ? (component3.isMusicEnabled() && component3.isCoolingEnabled() ? count - 3 : (!component3.isMusicEnabled() && !component3.isCoolingEnabled() ? count - 1 : count - 2)) : -2;
			}
			else if (object instanceof SwitchPageFragment) {
				// A switch page takes the place of its own pageIndex among the enabled pages, or is
				// removed when that page is disabled.
				int pageIndex = ((SwitchPageFragment)object).pageIndex;
				return component3.isPageEnabled(pageIndex) ? component3.getShownPosition(pageIndex) : -2;
			}

			// Any other fragment type is removed.
			return -2;
		}

		@Override
		public Fragment getItem(int position) {
			// Slots are filled from the end. The last slot tries music, then cooling, then
			// heating, and falls back to a switch page.
			int count = getCount();

			if (count - 1 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					return MusicFragment.newInstance(component3, databaseId);
				}
				else if (component3.hasCooling() && component3.isCoolingEnabled()) {
					return CoolingPageFragment.newInstanceForComponent(component3, databaseId);
				}
				else if (component3.hasHeating() && component3.isHeatingEnabled()) {
					return HeatingFragment.newInstance(component3, databaseId);
				}
				else {
					return SwitchPageFragment.newInstanceForPage(component3, component3.getShownPage(position), databaseId);
				}
			}
			else if (count - 2 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					if (component3.hasCooling() && component3.isCoolingEnabled()) {
						return CoolingPageFragment.newInstanceForComponent(component3, databaseId);
					}
					else if (component3.hasHeating() && component3.isHeatingEnabled()) {
						return HeatingFragment.newInstance(component3, databaseId);
					}
					else {
						return SwitchPageFragment.newInstanceForPage(component3, component3.getShownPage(position), databaseId);
					}
				}
				else if (component3.hasCooling() && component3.isCoolingEnabled() && component3.hasHeating() && component3.isHeatingEnabled()) {
					return HeatingFragment.newInstance(component3, databaseId);
				}
			}
			else if (count - 3 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					if (component3.hasCooling() && component3.isCoolingEnabled()) {
						if (component3.hasHeating() && component3.isHeatingEnabled()) {
							return HeatingFragment.newInstance(component3, databaseId);
						}
						else {
							return SwitchPageFragment.newInstanceForPage(component3, component3.getShownPage(position), databaseId);
						}
					}
				}
			}

			return SwitchPageFragment.newInstanceForPage(component3, component3.getShownPage(position), databaseId);
		}

		@Override
		public long getItemId(int position) {
			int count = getCount();

			if (count - 1 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 6L;
				}
				else if (component3.hasCooling() && component3.isCoolingEnabled()) {
					return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 5L;
				}
				if (component3.hasHeating() && component3.isHeatingEnabled()) {
					return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 4L;
				}
				else {
					// The highest enabled switch page among 1 to 4, or else page 0.
					return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + (component3.isPageEnabled(4) ? 4 : component3.isPageEnabled(3) ? 3 : component3.isPageEnabled(2) ? 2 : component3.isPageEnabled(1) ? 1 : 0);
				}
			}
			else if (count - 2 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					if (component3.hasCooling() && component3.isCoolingEnabled()) {
						return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 5L;
					}
					else if (component3.hasHeating() && component3.isHeatingEnabled()) {
						return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 4L;
					}
					else {
						return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + (component3.isPageEnabled(4) ? 4 : component3.isPageEnabled(3) ? 3 : component3.isPageEnabled(2) ? 2 : component3.isPageEnabled(1) ? 1 : 0);
					}
				}
				else if (component3.hasCooling() && component3.isCoolingEnabled() && component3.hasHeating() && component3.isHeatingEnabled()) {
					return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 4L;
				}
			}
			if (count - 3 == position) {
				if (component3.hasMusic() && component3.isMusicEnabled()) {
					if (component3.hasCooling() && component3.isCoolingEnabled()) {
						if (component3.hasHeating() && component3.isHeatingEnabled()) {
							return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + 4L;
						}
					}
				}
			}

			// Otherwise the id is that of the switch page shown at the position. The result is -1
			// when none is enabled.
			int i = component3.getShownPage(position);
			if (component3.isPageEnabled(i)) {
				return startTime + component3.getSubnet() * component3.getDeviceId() * 255 + i;
			}

			return -1L;
		}
	}
}
