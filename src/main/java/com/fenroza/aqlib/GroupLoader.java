/*
 * Loads all groups from GroupsDatabase on a background thread. For each group it sets Status to a
 * drawable that sums up whether the packages in that group are enabled. Because forceLoad runs on
 * every start, results are never cached between starts.
 */
package com.fenroza.aqlib;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

class GroupLoader extends AsyncTaskLoader<List<GroupData>> {

    private Context context;

    public GroupLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onStartLoading() {
        forceLoad(); // this will load every time (i.e. no caching)
    }

    @Override
    public List<GroupData> loadInBackground() {
        List<GroupData> groups;

        PackageManager pm = context.getPackageManager();

        GroupsDatabase db = new GroupsDatabase(context);
        db.open(false);
        groups = db.getGroups();
        for (GroupData group : groups) {
            ArrayList<String> listPackages = db.getApps(group.Id);
            // Folds the package states: the first state is taken as is, and any later state that
            // differs turns the group PARTIALLY. For example, ENABLED, ENABLED, DISABLED gives
            // PARTIALLY. A group with no apps stays UNKNOWN.
            WidgetHelper.WidgetState widgetState = WidgetHelper.WidgetState.UNKNOWN;
            for (String packageName : listPackages) {
                WidgetHelper.WidgetState packageState = WidgetHelper.isPackageDisabled(pm, packageName);
                if (widgetState==WidgetHelper.WidgetState.UNKNOWN) {
                    widgetState = packageState;
                } else if (widgetState!=packageState) {
                    widgetState = WidgetHelper.WidgetState.PARTIALLY;
                }
            }
            if (widgetState==WidgetHelper.WidgetState.ENABLED) {
                group.Status = R.drawable.widget_on;
            } else if (widgetState==WidgetHelper.WidgetState.PARTIALLY) {
                group.Status = R.drawable.widget_partially;
            } else {
                group.Status = R.drawable.widget_off;
            }
        }
        db.close();

        return groups;
    }
}
