/*
 * Wraps the list fragment's view in a SwipeRefreshLayout subclass whose pull-to-refresh starts
 * only when the list cannot scroll further up. setOnRefreshListener and setRefreshing forward to
 * that layout and so work only after onCreateView has built it.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshListFragment extends ListFragment {

	private SwipeRefreshLayout refreshLayout;

	/**
	 * From Ice Cream Sandwich on, ViewCompat answers directly, -1 meaning upward; on older
	 * versions the list counts as scrolled if a row above is hidden or the first row's top sits
	 * above the top padding, for example top 2 with padding 8.
	 */
	private static boolean canScrollUp(ListView listView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return ViewCompat.canScrollVertically(listView, -1);
		} else {
			// An empty list cannot scroll.
			if (listView.getChildCount() == 0) {
				return false;
			}
			return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop();
		}
	}

	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		refreshLayout.setOnRefreshListener(listener);
	}

	public void setRefreshing(boolean refreshing) {
		refreshLayout.setRefreshing(refreshing);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		refreshLayout = new ListScrollRefreshLayout(inflater.getContext().getApplicationContext());
		refreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return refreshLayout;
	}

	private class ListScrollRefreshLayout extends SwipeRefreshLayout {
		public ListScrollRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			try {
				ListView listView = getListView();
				// A list that is not visible counts as at the top, so the refresh gesture is
				// allowed.
				if (listView.getVisibility() == View.VISIBLE) {
					return canScrollUp(listView);
				}
			} catch (IllegalStateException e) { /* The list view is not available yet. */ }
			return false;
		}
	}
}
