/*
 * Loads the installed icon packs off the main thread by overriding loadInBackground, using the
 * context kept at construction.
 */
package com.fenroza.aqlib;

import android.content.Context;

import java.util.List;

class ThemeLoader extends PackageLoader {

    private Context mContext;

    public ThemeLoader(Context context) {
        super(context, null);
        mContext = context;
    }

    @Override
    public List<AppEntry> loadInBackground() {
        IconPackManager iconPackManager = new IconPackManager(mContext);
        return iconPackManager.getInstalledIconPacks();
    }
}
