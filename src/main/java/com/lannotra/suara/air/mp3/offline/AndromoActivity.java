package com.lannotra.suara.air.mp3.offline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets the content view through the no-arg hook, shows the title in
 * the platform action bar and goes Up to the parent screen. The other hooks are the screens' to
 * override.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether the Up target, the first class of getParentClassNamesArray(), can be
	 * started. The theme key changes nothing here.
	 */
	static class ParentChecker {

		boolean isReachable(Activity activity, String themeKey) {
			final Intent parent = ((AndromoActivity) activity).getParentIntent();
			if (parent == null) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(parent.getComponent(), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screens look up their views straight after super.onCreate.
		setContentView();
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** The intent that starts the parent screen, or null when none is named. */
	Intent getParentIntent() {
		final String[] names = getParentClassNamesArray();
		if (names.length == 0) {
			return null;
		}
		return new Intent().setClassName(this, names[0]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent parent = getParentIntent();
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(parent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** False hides the action bar. */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True shows the Up arrow, which starts the parent screen. */
	protected boolean isParentReachable() {
		return false;
	}

	/** Class names of the parent screens; the first one is the Up target. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Sets the screen's layout; called by onCreate before it returns. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * Called when a colour swatch for the toolbar is known; -1 means none. This app has no header
	 * image to take a swatch from, so the base never calls it.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called when ads may be loaded; the screens load their banner here. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The screens inflate their own items and end here; the base has no default items to add,
	 * so it only tells the platform to show the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	/** The object to keep across a configuration change; the platform hands it to the next instance. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
