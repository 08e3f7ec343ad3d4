/*
 * Reacts to a changed package named in the packageName extra. Quarantine.query returns a non-empty
 * string for a package it tracks, and that string is used as the title. If such a package is now
 * enabled, the service disables it again at once when auto-quarantine is on. Otherwise it posts a
 * notification that opens PackageChangedActivity. The service stops itself right away except while
 * an automatic disable runs, when the Freezer listener stops it as the work ends.
 */
package com.fenroza.aqlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

public class PackageChangedService extends Service {
    private static final String TAG = "PackageChangedService";

    /**
     * Latest start id; stopSelf(int) stops the service only when given the most recent id, so a
     * newer start keeps it running after an older disable finishes.
     */
    private int mStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopSelf = true;
        mStartId = startId;

        // START_STICKY lets the system restart the service with a null intent; that case only logs
        // and stops.
        if (null != intent) {
            String packageName = intent.getStringExtra("packageName");
            Log.d(TAG, packageName);
            Quarantine q = new Quarantine();
            String pkg = q.query(this, packageName);

            // A null or empty query result means the package is not tracked and nothing is done.
            if (null != pkg && pkg.length() > 0) {
                boolean isLockedApp = !Tools.isPackageEnabled(this, packageName);
                Log.d(TAG, "isLockedApp=" + isLockedApp);
                if (!isLockedApp) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (sharedPrefs.getBoolean("pref_advanced_auto_quarantine", false) == true) {
                        Log.d(TAG, "Perform auto quarantine...");
                        ArrayList<String> pkgs = new ArrayList<String>();
                        pkgs.add(packageName);
                        freeze(pkgs);
                        // Stopping is left to the Freezer listener, since the disable finishes
                        // after this method returns.
                        stopSelf = false;
                    } else {
                        Log.d(TAG, "Interactive mode...");
                        createNotification(this, packageName, pkg);
                    }
                } else {
                    Log.d(TAG, "No action needed, app is still in quarantine...");
                }
            }
        } else {
            Log.d(TAG, "No intent!");
        }
        if (true == stopSelf)
            stopSelf(startId);
        return START_STICKY;
    }

    private void freeze(ArrayList<String> pkgs) {
        Freezer.Listener listener = new Freezer.Listener() {
            @Override
            public void OnWrongPassword() {
            }

            @Override
            public void OnFinished(boolean successful) {
                if (!successful)
                    Freezer.handleErrorMessage(PackageChangedService.this, false);
                PackageChangedService.this.stopSelf(mStartId);
            }
        };
        // FLAG_SKIPPASSWORD lets this run without user input; the service stops whether or not the
        // disable succeeded.
        Freezer.work(this, pkgs, Freezer.ACTION_DISABLE, Freezer.FLAG_SKIPPASSWORD, listener);
    }

    private void createNotification(Context context, String packageName, String packageTitle) {
        Log.d(TAG, "createNotification " + packageName + " (" + packageTitle + ")");
        Intent notificationIntent = new Intent(context, PackageChangedActivity.class);

        Bundle b = new Bundle();
        b.putString("com.fenroza.appquarantine.packageName", packageName);
        b.putString("com.fenroza.appquarantine.packageTitle", packageTitle);
        notificationIntent.putExtras(b);

        // Request code 0 with FLAG_UPDATE_CURRENT means the pending intent's extras are replaced
        // by the latest package each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = R.drawable.icon;
        CharSequence contentTitle = context.getResources().getString(R.string.app_name);
        CharSequence contentText = "'" + packageTitle + "' has been replaced!";
        long when = System.currentTimeMillis();
        Notification n = new Notification.Builder(context).setSmallIcon(icon).setTicker(contentText).setWhen(when)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pendingIntent).build();
        // Auto-cancel removes the notification once it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new notification replace the previous one, so only the most
        // recent changed package is shown.
        notificationManager.notify(1666, n);
    }
}
