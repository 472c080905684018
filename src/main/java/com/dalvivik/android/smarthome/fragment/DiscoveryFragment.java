/*
 * Shows an introductory layout whose resource id is passed as an argument, and puts in a fixed
 * message once discovery of bus components has been reported. The discovered flag and the text
 * view can arrive in either order: markDiscovered stores the flag and applies it, and onCreateView
 * applies it again after finding the view.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;

public class DiscoveryFragment extends Fragment {

	public static DiscoveryFragment newInstance(int layoutId) {
		DiscoveryFragment fragment = new DiscoveryFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("layoutId", layoutId);

		fragment.setArguments(bundle);

		return fragment;
	}

	protected int layoutId;

	protected View discoveryView;

	protected boolean discovered;


	/**
	 * Only sets text when both the flag and the view are present; clearing the flag leaves the
	 * message already shown.
	 */
	private void updateMessage() {
		if (discovered && discoveryView != null) {
			((TextView)discoveryView).setText("We've already discovered HDL-BUS Pro components on your network! :-)");
		}
	}

	public void markDiscovered(boolean discovered) {
		this.discovered = discovered;
		updateMessage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = getArguments() != null ? getArguments().getInt("layoutId") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A -1 layout id, from a missing argument bundle, gives a fragment with no view.
		if (layoutId != -1) {
			View view = inflater.inflate(layoutId, container, false);

			discoveryView = view.findViewById(R.id.textView_get_started);
			updateMessage();

			return view;
		}

		return null;
	}
}
