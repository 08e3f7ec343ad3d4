/*
 * Configuration screen for a home-screen widget, shown as two swipeable pages (apps and groups)
 * that are kept in step with two action-bar tabs. Picking an app or a group saves a string under
 * the widget id in shared preferences, refreshes the widget and finishes with RESULT_OK. Before
 * any choice is made, the result is set to RESULT_CANCELED, so leaving the screen without a choice
 * cancels the widget. RefreshListTask, an inner AsyncTask, builds a sorted list of packages and
 * groups in the background and passes it to onCacheLoaded on the UI thread.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigure extends Activity {

	private ViewPager viewPager;
	private SimpleFragmentPagerAdapter pagerAdapter;
	protected int mAppWidgetId;
	protected int mWidgetStyle;

	static final String TAG = "WidgetConfigure";
	protected static final String PREFS_NAME = "com.fenroza.appquarantine.widgets";

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_configure);

		// Page indexes follow this class array: 0 is the apps page and 1 is the groups page, and
		// later code depends on that order.
		pagerAdapter = new SimpleFragmentPagerAdapter(this,
				new Class[] { ManageWidgetAppsFragment.class, ManageWidgetGroupsFragment.class });

		// load view pager and add adapter to it
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The guard keeps setSelectedNavigationItem from getting an index beyond the tabs
				// added below.
				if (position < getActionBar().getNavigationItemCount()) {
					// close the search view of the other page
					Fragment other = pagerAdapter.getItem(1 - position);
					// Only the apps page has a search view to close, and the check matches its
					// exact class.
					if (other.getClass() == ManageWidgetAppsFragment.class) {
						((AppListFragment) other).closeSearchView();
					}
					
					// Selecting the tab runs onTabSelected, which calls setCurrentItem with the
					// same position, so pager and tabs stay in step in both directions.
					getActionBar().setSelectedNavigationItem(position);
					getActionBar().setTitle(
							position == 0 ? R.string.system_apps
									: R.string.groups);
				}
			}
		});

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// setup action bar for tabs
		ActionBar actionBar = getActionBar();
		// The title is turned off here, although the page listener above still sets one on each
		// page change.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);

		actionBar.addTab(actionBar.newTab().setText(R.string.system_apps)
				.setTabListener(tabListener));

		actionBar.addTab(actionBar.newTab().setText(R.string.groups)
				.setTabListener(tabListener));

		// Hides the container that holds the action bar's home icon, leaving only the tabs.
		View homeLayout = findViewById(android.R.id.home);
		((View) homeLayout.getParent()).setVisibility(View.GONE);

		// Listeners are wired through the adapter's instances at indexes 0 and 1, so app and group
		// choices reach onSelectApp and onSelectGroup.
		ManageWidgetAppsFragment fApps = (ManageWidgetAppsFragment) pagerAdapter.getItem(0);
		fApps.setListener(new ManageWidgetAppsFragment.Listener() {
			@Override
			public void onSelectedApp(AppEntry entry) {
				onSelectApp(entry);
			}
		});
		
		ManageWidgetGroupsFragment fGroups = (ManageWidgetGroupsFragment) pagerAdapter.getItem(1);
		fGroups.setListener(new ManageWidgetGroupsFragment.Listener() {
			@Override
			public void onSelectedGroup(GroupData entry) {
				onSelectGroup(entry);
			}
		});

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, mAppWidgetId keeps its default of 0.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		mWidgetStyle = 0;

		// Setting RESULT_CANCELED now means that a back press or any other exit without a choice
		// reports a cancel for this widget id.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);
	}

	/**
	 * Saves the app under the widget id as "package@style", for example key "42" with value
	 * "pkg.name@0", then refreshes the widget and finishes.
	 */
	void onSelectApp(AppEntry app) {
		final Context context = WidgetConfigure.this
				.getApplicationContext();

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		String key = "" + mAppWidgetId;
		String value = app.getPackageName();
		value += ("@" + mWidgetStyle);
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before updateWidget runs.
		editor.commit();

		updateWidget(context);
	}

	/**
	 * Saves the group as "<id>name@style", for example Id 5 and Name Work give "<5>Work@0" under
	 * key "42", then refreshes the widget and finishes.
	 */
	void onSelectGroup(GroupData group) {
		final Context context = WidgetConfigure.this
				.getApplicationContext();

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		String key = "" + mAppWidgetId;
		String value = "<" + group.Id + ">" + group.Name;
		value += ("@" + mWidgetStyle);
		editor.putString(key, value);
		editor.commit();

		updateWidget(context);
	}

	/**
	 * Styles 0 and 1 redraw through WidgetSmallProvider, and any other style skips the redraw. In
	 * every case the result becomes RESULT_OK and the activity finishes.
	 */
	protected void updateWidget(Context context) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		switch (mWidgetStyle) {
		
		case 0:
		case 1:
			WidgetSmallProvider.updateWidget(appWidgetManager, mAppWidgetId,
					context);
			break;
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}	

	/**
	 * Receives the sorted list from RefreshListTask.onPostExecute on the UI thread.
	 */
	private void onCacheLoaded(ArrayList<MyAppListEntry> entries) {
	}
	
	/**
	 * Fills m_Cache on a worker thread and returns null, so callers read m_Cache instead of the
	 * Long result.
	 */
	private class RefreshListTask extends AsyncTask<Void, Void, Long> {
		public ArrayList<MyAppListEntry> m_Cache = new ArrayList<MyAppListEntry>();
		private Context context;
		
		public RefreshListTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Long doInBackground(Void... params) {
			m_Cache.clear();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			final PackageManager pm = WidgetConfigure.this.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);

			for (int i = 0; i < packages.size(); i++) {
				PackageInfo p = packages.get(i);

				// no critical packages
				if (Tools.isCriticalPackage(context, p.packageName)) {
					continue;
				}

				boolean isLocked = false;

				// A package that is not enabled is shown as locked.
				if (!Tools.isPackageEnabled(pm, p.packageName))
					isLocked = true;

				// no apps without launch intent and which aren't locked
				if (pm.getLaunchIntentForPackage(p.packageName) == null
						&& !isLocked) {
					continue;
				}

				// The partition comes from the source path prefix: "/system/" gives system,
				// "/data/" gives data, "/mnt/asec/" gives sdcard, and anything else gives "?".
				boolean isSystemApp = p.applicationInfo.sourceDir
						.startsWith("/system/");
				boolean isInstalledApp = p.applicationInfo.sourceDir
						.startsWith("/data/");
				boolean isAppOnSD = p.applicationInfo.sourceDir
						.startsWith("/mnt/asec/");

				final MyAppListEntry entry = new MyAppListEntry();
				entry.Name = p.applicationInfo.loadLabel(pm).toString();
				entry.Type = 0;
				entry.Locked = isLocked;
				entry.Checked = false;
				// If the icon fails to load, the entry keeps a null icon instead of being dropped.
				try {
					entry.Icon = p.applicationInfo.loadIcon(pm);
				} catch (Exception e) {
					entry.Icon = null;
				}
				entry.SourceDir = p.applicationInfo.sourceDir;
				entry.DataDir = p.applicationInfo.dataDir;
				entry.PackageName = p.packageName;
				entry.Version = p.versionName;
				entry.LastUpdateTime = 0;
				entry.FirstInstallTime = 0;

				if (isSystemApp)
					entry.Partition = "system";
				else if (isInstalledApp)
					entry.Partition = "data";
				else if (isAppOnSD)
					entry.Partition = "sdcard";
				else
					entry.Partition = "?";

				m_Cache.add(entry);
			}

			// get groups
			ArrayList<MyAppListEntry> groups = GroupHelper.populate(WidgetConfigure.this, 3);
			// A null result from GroupHelper adds nothing, and only the package entries remain.
			if (groups != null)
				m_Cache.addAll(groups);

			// Apps and groups are sorted together into one list by MyAppListEntry.compareTo.
			Collections.sort(m_Cache, new Comparator<MyAppListEntry>() {
				@Override
				public int compare(MyAppListEntry obj1, MyAppListEntry obj2) {
					return obj1.compareTo(obj2);
				}
			});

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work starts, and the null check skips the update
			// when the layout has no such TextView.
			TextView tv = (TextView) findViewById(R.id.auto_quarantine_card);
			if (tv != null)
				tv.setText(getString(R.string.pref_notifications_style_list));
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread after doInBackground, so it is safe to update the view and
			// hand m_Cache to onCacheLoaded.
			TextView tv = (TextView) findViewById(R.id.auto_quarantine_card);
			if (tv != null)
				tv.setText(getString(R.string.pref_quarantinedrawer_homebutton));

			onCacheLoaded(m_Cache);
		}
	}
	
}
