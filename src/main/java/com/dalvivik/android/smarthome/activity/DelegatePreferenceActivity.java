package com.dalvivik.android.smarthome.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Hosts an AppCompatDelegate inside a plain PreferenceActivity so subclasses get a support action
 * bar. Content views, the menu inflater and lifecycle calls are forwarded to it.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
	private AppCompatDelegate delegate;

	/**
	 * Created lazily with no callback, so every forwarding method works even when called before
	 * onCreate.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, android.view.ViewGroup.LayoutParams params) {
		getDelegate().d(view, params);
	}

	public androidx.appcompat.app.ActionBar getSupportActionBar() {
		return getDelegate().m();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().l();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().o();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both delegate calls come before super.onCreate. In destroy, stop, post-create and
		// post-resume, the delegate is called after super.
		getDelegate().n();
		getDelegate().q(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().r();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().s(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().t();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().w();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().A(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().C(view, params);
	}
}
