/*
 * Lists disabled apps and enabled apps that have a launch intent, and hands each tapped app to a
 * registered Listener. It keeps no selection of its own: a tap only flips the row's activated
 * state and then calls the listener.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.List;

public class ManageWidgetAppsFragment extends AppListFragment {
    private Context context;
    /**
     * Set through setListener. onActionClick calls it on every tap, so it has to be set before the
     * list is used.
     */
    private Listener mListener;

    /**
     * Receives the entry of each tapped row.
     */
    public interface Listener {
        void onSelectedApp(AppEntry app);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected int getLoaderId() {
        return 3;
    }

    @Override
    protected Loader<List<AppEntry>> getPackageLoader() {
        // onStart gets the PackageManager that onParsePackage needs for its enabled check.
        return new PackageLoader(context, new PackageLoader.Listener() {
            private PackageManager pm;

            @Override
            public void onStart() {
                pm = context.getPackageManager();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public boolean onParsePackage(PackageInfo pi) {
                // disabled apps are always listed
                boolean enabled = Tools.isPackageEnabled(pm, pi.packageName);
                // enabled apps are only listed if they have a launch intent
                return !enabled || Tools.getLaunchIntent(context, pi.packageName) != null;
            }
        });
    }

    @Override
    protected boolean getNeedStatus() {
        return true;
    }

    @Override
    protected void onActionClick(int position, View view, AppEntry entry) {
        // The highlight flip is not recorded anywhere, so it lasts only as long as the row's view.
        view.setActivated(!view.isActivated());
        mListener.onSelectedApp(entry);
    }

    @Override
    protected void onActionLongClick(int position, View view, AppEntry entry) {
    }
}
