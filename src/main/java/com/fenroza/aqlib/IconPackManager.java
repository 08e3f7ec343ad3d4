/*
 * Finds and reads icon packs, meaning packages that ship an xml resource named "appfilter".
 * verifyPackage loads a package's Resources into mRes and opens that xml. getInstalledIconPacks
 * uses it to list such packages, and openIconPack parses the xml into AppEntry objects, optionally
 * limited to the package names given to a setFilter method beforehand. mRes and mIcons are shared
 * by these calls, so calls on one instance must not overlap.
 */
package com.fenroza.aqlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * handles everything that is related to icon packs (a.k.a icon themes)
 */

public class IconPackManager {

	private PackageManager mPm;
	/**
	 * Resources of the package last passed to verifyPackage; parseXml looks up drawables in it, so
	 * it must belong to the pack being parsed.
	 */
	private Resources mRes;
	/**
	 * Keyed by drawable name, so two items naming the same drawable keep only the last entry.
	 */
	private HashMap<String, AppEntry> mIcons = new HashMap<String, AppEntry>();
	
	// list of package names to filter
	private List<String> mFilter;

	private Context mContext;
	
	public IconPackManager (Context context) {
		mContext = context;
		mPm = context.getPackageManager();
	}
	
	/**
	 * Returns null when the stored preference equals the default theme string, and otherwise
	 * returns the package name stored under pref_appearance_theme.
	 */
	public String getDefaultTheme () {
		String result = null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String defaultTheme = mContext.getString(R.string.theme_default);
		String theme = sharedPref.getString("pref_appearance_theme", defaultTheme);
		
		if (!theme.equals(defaultTheme)) {
			result = theme; 
		}
		
		return result;
	}
	
	public static AppEntry getIconFromDefaultTheme (Context context, String packageName) {
		// Pack icons are looked up only for pro users; every other case falls back to a plain
		// entry for the package.
		if (Versions.isPro(context)) {
			IconPackManager iconPackManager = new IconPackManager(context);
			String theme = iconPackManager.getDefaultTheme();
			
			iconPackManager.setFilter(packageName);
			List<AppEntry> icons = iconPackManager.openIconPack(theme);
			
			if (!icons.isEmpty()) {
				// With a one-name filter, parsing stops as soon as one icon is stored, so this
				// list holds at most one entry.
				return icons.get(0);
			}
		}
		
		return new AppEntry(context.getPackageManager(), packageName);
	}
	
	/**
	 * Replaces any earlier filter with the package names copied from the given list.
	 */
	public void setFilter (List<PackageInfo> packages) {
		mFilter = new ArrayList<String>();
		
		// transfer to list of package names
		for (PackageInfo packageInfo : packages) {
			mFilter.add(packageInfo.packageName);
		}
	}
	
	public void setFilter (String packageName) {
		mFilter = new ArrayList<String>();
		mFilter.add(packageName);
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it affect the next parse.
	 */
	public void setFilterPackageNames (List<String> filter) {
		mFilter = filter;
	}
	
	public List<AppEntry> getInstalledIconPacks () {
		List<AppEntry> entries = new ArrayList<AppEntry>();
		
		List<PackageInfo> all_packages = mPm.getInstalledPackages(0);
		for (PackageInfo packageInfo : all_packages) {
			// Each installed package's resources are checked for appfilter; the opened parser is
			// closed right away, since only its presence matters.
			XmlResourceParser xml = verifyPackage(packageInfo.packageName);
			if (xml != null) {
				entries.add(new AppEntry(mPm, packageInfo));
				xml.close();
			}
		}
		
		return entries;
	}
	
	public List<AppEntry> openIconPack (String packageName) {
		// Cleared so results from an earlier pack do not mix with this one.
		mIcons.clear();
		
		XmlResourceParser xml = verifyPackage(packageName);
		if (xml != null) {
			try {
				// Parse errors are swallowed, and any icons stored before the error are still
				// returned.
				parseXml (xml, packageName);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
			xml.close();
		}
		
		// A new list built from the map; its order follows the HashMap, not the xml.
		return new ArrayList<AppEntry>(mIcons.values());
	}
	
	private XmlResourceParser verifyPackage (String packageName) {
		try {
			mRes = mPm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if (mRes != null) {
			int appFilterId = mRes.getIdentifier("appfilter", "xml", packageName);
			// getIdentifier returns 0 when no xml resource by that name exists, so a positive id
			// marks an icon pack.
			if (appFilterId > 0) {
				return mRes.getXml(appFilterId);
			}
		}
		
		return null;
	}
	
	private boolean parseXml (XmlResourceParser xml, String packageName) throws XmlPullParserException, IOException {
	    // Moves past the start-document event so the loop begins at the first real event.
	    xml.next();
	    int eventType = xml.getEventType();
	    boolean hasCompleted = false;
	    
	    while ((eventType != XmlPullParser.END_DOCUMENT) && (!hasCompleted)) {
	        if(eventType != XmlPullParser.START_TAG) {
	            eventType = xml.next();
	            continue;
	        }
	        
	        if (!xml.getName().equals("item")) {
	        	eventType = xml.next();
	        	continue;
	        }
	    	
            ComponentName componentName = null;
            String drawable = null;
	        
            // extract attributes from the xml
        	for (int i=0; i<xml.getAttributeCount(); i++) {
        		if (xml.getAttributeName(i).equals("component")) {
                    String rawInfo = xml.getAttributeValue(i);
                    // The attribute looks like "ComponentInfo{com.a/com.a.Main}"; substring(14,
                    // length - 1) drops the 14-character prefix and the closing brace, leaving
                    // "com.a/com.a.Main" for unflattenFromString; values without the prefix are
                    // ignored.
                    if (rawInfo.startsWith("ComponentInfo{")) {
                        String componentInfo = rawInfo.substring(14, rawInfo.length() - 1);
                        componentName = ComponentName.unflattenFromString(componentInfo);
                    }
        		}
        		else if (xml.getAttributeName(i).equals("drawable"))
        			drawable = xml.getAttributeValue(i);
        	}
        	
        	if (componentName != null && drawable != null) {
        		// A null filter accepts every item.
        		boolean wanted = (mFilter == null);
                if (!wanted)
                	wanted = mFilter.contains(componentName.getPackageName());

                // With a filter, the loop stops once the number of stored drawables equals the
                // number of filter names; for example, a two-name filter stops after the second
                // stored icon, even if both icons belong to one app.
                if (wanted) {
                	// The label falls back to the drawable name when the target app is not
                	// installed.
                	String friendlyName = drawable;
                	try {
        				ApplicationInfo applicationInfo = mPm.getApplicationInfo(componentName.getPackageName(), 0);
        				friendlyName = applicationInfo.loadLabel(mPm).toString();
        			} catch (PackageManager.NameNotFoundException e) {
        			}

                	// check if the drawable exists, and fill our hashmap
    				int iconResourceId = mRes.getIdentifier(drawable, "drawable", packageName);
                    // Items whose drawable is missing from the pack are skipped.
                    if(iconResourceId > 0) {
                    	mIcons.put(drawable, new AppEntry(mPm, componentName.getPackageName(), friendlyName, packageName, iconResourceId));
                    }
                    
                    // if we're filtering, and we have found all we asked for, we can return now
                    if (mFilter != null)
	                    if (mFilter.size() == mIcons.size())
	                    	hasCompleted = true;
                }
            }
	        
            // move to the next xml node
            eventType = xml.next();
        }
	    
	    // True when at least one icon was stored; openIconPack ignores this result.
	    return !mIcons.isEmpty();
	}
}
