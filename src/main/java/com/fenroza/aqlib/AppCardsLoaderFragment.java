package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This Fragment loads / caches user and system apps in the background.
 */
public class AppCardsLoaderFragment extends Fragment implements AppCard.Listener
{
	/**
	 * This interface needs to be implemented by Activities in order to 
	 * get informed about readiness of data.  
	 */
	public interface Listener
	{
		/**
		 * Called after reloaded data are ready
		 */
		void onCardsReady();
	}
	
	/**
	 * This static lock is shared by every instance and guards both maps between the background
	 * task and UI-thread callers.
	 */
	private static Object mSync = new Object();
	
	private Listener mListener;
	
	/**
	 * reference to app context
	 */
	private Context mContext;
	
	/**
	 * reference to background task loading apps. 
	 */
	private AppCardsLoaderTask mTask;
	
	/**
	 * enabled apps
	 */
	private HashMap<String, AppEntry> mInstalledApps = new HashMap<String, AppEntry>();
	
	/**
	 * disabled apps
	 */
	private HashMap<String, AppEntry> mDisabledApps = new HashMap<String, AppEntry>();
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		/*
		 *  Each activity using the library must implement
		 *  the corresponding interface ! 
		 */		
		mListener = (Listener) activity;
		// The application context is kept because the retained fragment outlives any single
		// activity.
		mContext = activity.getApplicationContext();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		mListener = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Retained so the maps and a running task survive configuration changes.
		setRetainInstance(true);
	}
	
	/**
	 * Starts another background task loading apps.
	 */
	public void refresh()
	{
		// Each call starts a new task without stopping earlier ones; mSync makes each
		// clear-and-load run finish before another touches the maps.
		mTask = new AppCardsLoaderTask();
		mTask.execute();
	}

	/**
	 * Remove an application from enabled/disabled list.
	 *  
	 * @param packageName. Lookup is done by package name.
	 */
	public void removeApp(final String packageName)
	{
		synchronized (mSync)
		{
			mDisabledApps.remove(packageName);
			mInstalledApps.remove(packageName);
		}
	}

	@Override
	public void onEnabledApp(AppEntry app)
	{
		synchronized (mSync)
		{
			// Add to enabled list
			if (!mInstalledApps.containsKey(app.getPackageName()))
			{
				mInstalledApps.put(app.getPackageName(), app);
			}
			
			// and remove from disabled list
			mDisabledApps.remove(app.getPackageName());
		}
	}

	@Override
	public void onDisabledApp(AppEntry app)
	{
		synchronized (mSync)
		{
			// Remove it from enabled list
			mInstalledApps.remove(app.getPackageName());
			
			// and add to disabled list
			if (!mDisabledApps.containsKey(app.getPackageName()))
			{
				mDisabledApps.put(app.getPackageName(), app);
			}
		}
	}
	
	
	/**
	 * Background worker thread retrieving app info.
	 */
	class AppCardsLoaderTask extends AsyncTask<Void, Void, Boolean>
	{
		PackageManager mPm;
		IconPackManager mIconPackManager;
		List<AppEntry> mIcons;
		String mTheme;
		boolean mFilterSystemServices;
		boolean mFilterSystemApps;
		boolean mFilterUserApps;


		/**
		 * The filter settings are read once here, so changes only take effect on the next
		 * refresh().
		 */
		public AppCardsLoaderTask()
		{
			mPm = mContext.getPackageManager();
			mIconPackManager = new IconPackManager(mContext);
			mTheme = mIconPackManager.getDefaultTheme();

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			String defaultFilter = mContext.getString(R.string.index_filter_apps_all);
			final String filter_apps = settings.getString("pref_filter_apps", defaultFilter);
			mFilterSystemServices = settings.getBoolean("pref_filter_system_services", false);
			// A "user" setting gives system=false, user=true; "system" gives true, false; any
			// other value, such as "all", gives true, true.
			mFilterSystemApps = !filter_apps.equals(mContext.getString(R.string.index_filter_apps_user));
			mFilterUserApps = !filter_apps.equals(mContext.getString(R.string.index_filter_apps_system));
		}

		@Override
		protected Boolean doInBackground(Void... p)
		{
			// Synchronize access, since both active and inactive cards are accessed
			synchronized (mSync)
			{
				mInstalledApps.clear();
				mDisabledApps.clear();
				loadPackages();
			}
			return true;
		}

		protected void loadPackages()
		{
			// basic flags, we need the full application object
			int flags = 0;

			// get all installed applications
			List<PackageInfo> all_packages = mPm.getInstalledPackages(flags);

			// initialize icon theme
			if (mTheme != null && !mTheme.isEmpty()) {
				mIconPackManager.setFilter(all_packages);
				mIcons = mIconPackManager.openIconPack(mTheme);
			}

			for (PackageInfo pi : all_packages)
			{
				// skip critical packages
				if (Tools.isCriticalPackage(mContext, pi.packageName)) {
					continue;
				}

				// Disabled packages bypass the app-type and launch-intent filters.
				if (!pi.applicationInfo.enabled)
				{ // disabled apps are always listed
					mDisabledApps.put(pi.packageName, AppEntry.createThemedEntry(mPm, mIcons, pi));
				}
				else
				{ // enabled app, check if it should be displayed according to the filter settings
					boolean append = true;

					boolean is_a_system_app = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;

					// check if package is matched by the system/user app filter
					if ( (mFilterSystemApps != mFilterUserApps) &&
						 !((is_a_system_app == mFilterSystemApps) && (!is_a_system_app == mFilterUserApps)) )
					{
						append = false;
					}

					// unless services are shown, only apps with a launch intent are listed
					if ((append) && (!mFilterSystemServices))
					{
						append = mPm.getLaunchIntentForPackage(pi.packageName) != null;
					}

					if (append)
					{
						mInstalledApps.put(pi.packageName, AppEntry.createThemedEntry(mPm, mIcons, pi));
					}
				}   // end if (disabled)
			}   // end for(apps)
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// If available, notify listener about readiness of reloaded data.
			if (null != mListener)
			{
				mListener.onCardsReady();
			}
		}
	}

	/**
	 * Returns card representations of enabled apps.
	 *
	 * @return ArrayList of AppCard objects
	 */
	ArrayList<AppCard> installedAppCards()
	{
		synchronized (mSync)
		{
			ArrayList<AppCard> cards = new ArrayList<AppCard>();
			for (AppEntry ae : mInstalledApps.values())
			{
				// New cards are built on every call, with this fragment as listener so swipes
				// update the maps.
				cards.add(new AppCard(mContext, ae, true, this));
			}
			sort(cards);
			return cards;
		}
	}

	/**
	 * Returns card representations of disabled apps.
	 *
	 * @return ArrayList of AppCard objects
	 */
	ArrayList<AppCard> disabledAppCards()
	{
		synchronized (mSync)
		{
			ArrayList<AppCard> cards = new ArrayList<AppCard>();
			for (AppEntry ae : mDisabledApps.values())
			{
				cards.add(new AppCard(mContext, ae, false, this));
			}
			sort(cards);
			return cards;
		}
	}

	/**
	 * Sort list of cards by application name
	 *
	 * @param cards. Reference to an ArrayList object to be sorted
	 */
	private void sort(ArrayList<AppCard> cards)
	{
		Collections.sort(cards, new Comparator<Card>()
		{
			@Override
			public int compare(Card lhs, Card rhs)
			{
				// compare case-insensitive the names of both applications
				return lhs.toString().compareToIgnoreCase(rhs.toString());
			}
		});
	}

}
