/*
 * Loads one AppEntry per icon listed in the given icon pack's appfilter xml by handing the work to
 * IconPackManager.openIconPack on the loader's background thread.
 */
package com.fenroza.aqlib;

import android.content.Context;

import java.util.List;

public class IconLoader extends PackageLoader {

	private Context mContext;
	private String mThemePackage;
	
	public IconLoader(Context context, String themePackage) {
		// null because we don't have a filter
		super(context, null);
		
		mContext = context;
		mThemePackage = themePackage;
	}

	@Override
	public List<AppEntry> loadInBackground() {
    	IconPackManager iconPackManager = new IconPackManager (mContext);
    	return iconPackManager.openIconPack(mThemePackage);
	}
}
