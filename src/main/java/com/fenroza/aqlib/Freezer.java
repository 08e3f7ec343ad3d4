/*
 * Enables or disables packages through a root shell, run as a started service. Callers use work,
 * which packs package names, an action and a bit-flag set into an intent together with a
 * ResultReceiver. onStartCommand checks the password unless that is skipped, then runs freeze on a
 * background task, and a static flag lets only one job run at a time. freeze builds quoted pm
 * commands and runs them with su. On success it broadcasts the change, refreshes widgets and
 * quarantine state, and may restart the launcher or launch a package; on failure it cancels the
 * notification. The receiver gets back either a wrongPassword or a successful boolean.
 */
package com.fenroza.aqlib;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenroza.appquarantine.R;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Freezer extends Service {
    public static final String TAG = "Freezer";

    // action types
    public static int ACTION_ENABLE = 1;
    /**
     * freeze treats every action other than ACTION_DISABLE as enable, including the default 0.
     */
    public static int ACTION_DISABLE = 2;

    // flags
    public static int FLAG_LAUNCH = 1;
    /**
     * Flags are powers of two combined with | and each is tested as (flags & F) == F. For example,
     * FLAG_WIDGET | FLAG_SKIPPASSWORD is 10, and 10 & 8 == 8, so the password check is skipped.
     */
    public static int FLAG_WIDGET = 2;
    public static int FLAG_PROGRESSBAR = 4;
    public static int FLAG_SKIPPASSWORD = 8;
    public static int FLAG_NOTIFICATION = 16;
    public static int FLAG_QUARANTINEDRAWER = 32;

    // limit exec to max. one call per time because of this call blocks an unpredictable time
    private static boolean mLocked = false;
    private int serviceId;

    /**
     * Callback for work: for each delivered result, one of the two methods is called, on the
     * thread whose Handler created the ResultReceiver.
     */
    public interface Listener {
        public void OnFinished(boolean result);
        public void OnWrongPassword();
    }

    /**
     * Cancels only when the feature is available and the preference (default true) is on, the same
     * test freeze uses before it shows the notification.
     */
    private static void cancelNotification(Context context) {
        // check preferences and feature availability
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean featureAvailable = WidgetNotification.isFeatureAvailable(context);
        if (featureAvailable && sharedPrefs.getBoolean("pref_notifications_enabled", true)) {
            WidgetNotification.cancel(context);
        }
    }

    /**
     * When the activity is not started for a result, these flags let it start from a non-activity
     * context, in a fresh task that stays out of recents.
     */
    public static void handleErrorMessage(Context context, boolean activityResult) {
        Intent i = new Intent(context, ErrorBoxActivity.class);
        if (!activityResult) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        i.putExtra("errorStringId", R.string.errorRootFailed);
        context.startActivity(i);
    }

    public static void work(final Context context, ArrayList<String> packageNames, int action, int flags, final Listener listener) {
        // new Handler() binds to the calling thread's Looper, so work needs a thread that has one,
        // and the listener runs on that thread.
        Handler handler = new Handler();

        Intent intent = new Intent(context.getApplicationContext(), Freezer.class);
        intent.putStringArrayListExtra("packageNames", packageNames);
        intent.putExtra("action", action);
        intent.putExtra("flags", flags);
        intent.putExtra("resultReceiver", new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                // A missing key reads as false, so any bundle without wrongPassword is handled as
                // a finished job.
                boolean wrongPassword = data.getBoolean("wrongPassword");
                if (wrongPassword) {
                    if (listener != null) {
                        listener.OnWrongPassword();
                    }
                } else {
                    boolean result = data.getBoolean("successful");
                    if (listener != null) {
                        listener.OnFinished(result);
                    }
                }
            }
        });
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // START_STICKY lets the system restart the service with a null intent; such restarts do
        // nothing.
        if (intent != null) {
            serviceId = startId;

            checkPassword(intent, new PasswordCheck.PasswordCheckListener() {
                @Override
                public void onFinished(boolean result) {
                    if (result) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // wait if another job is running
                                while (mLocked) {
                                    // Polls every 50 ms until the running job clears mLocked; an
                                    // interrupt is ignored and the wait goes on.
                                    try {Thread.sleep(50);} catch (InterruptedException e) {}
                                }
                                // lock for other tasks
                                mLocked = true;

                                Log.d(TAG, "Freeze start");
                                boolean result = freeze(intent);
                                Log.d(TAG, "Freeze stop");
                                // unlock
                                mLocked = false;

                                return result;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // return result
                                Bundle data = new Bundle();
                                data.putBoolean("successful", result);
                                ResultReceiver receiver = intent.getParcelableExtra("resultReceiver");
                                if (receiver != null) {
                                    // The job's own start id is reused as the result code.
                                    receiver.send(startId, data);
                                }

                                // finish service call
                                stopSelf(startId);
                            }
                        }.execute();
                    } else {
                        // return wrong password result
                        Bundle data = new Bundle();
                        data.putBoolean("wrongPassword", true);
                        ResultReceiver receiver = intent.getParcelableExtra("resultReceiver");
                        if (receiver != null) {
                            receiver.send(startId, data);
                        }

                        // finish service call
                        stopSelf(startId);
                    }
                }
            });
        }

        return Service.START_STICKY;
    }

    /**
     * With FLAG_SKIPPASSWORD the listener is called at once with true; otherwise
     * PasswordCheck.grant decides and calls back.
     */
    void checkPassword(Intent intent, PasswordCheck.PasswordCheckListener listener) {
        int flags = intent.getIntExtra("flags", 0);
        boolean skipPassword = (flags & Freezer.FLAG_SKIPPASSWORD) == Freezer.FLAG_SKIPPASSWORD;

        if (skipPassword) {
            listener.onFinished(true);
        } else {
            PasswordCheck.grant(this, listener);
        }
    }

    /**
     * Returns true only when the su shell produced at least one output line.
     */
    boolean freeze(Intent intent) {
        ArrayList<String> packageNames = intent.getStringArrayListExtra("packageNames");
        int action = intent.getIntExtra("action", 0);
        int flags = intent.getIntExtra("flags", 0);

        // packageNames can contain several names separated by semicolon
        ArrayList<String> list = new ArrayList<>();
        if (packageNames != null) {
            for (String name : packageNames) {
                // Example: ["a.b;c.d", "e.f"] becomes ["a.b", "c.d", "e.f"], and every later step
                // uses this flattened list.
                String[] names = name.split(";");
                Collections.addAll(list, names);
            }
        }

        // check preferences and feature availability
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean widgetUpdate = (flags & Freezer.FLAG_WIDGET) == Freezer.FLAG_WIDGET;
        boolean quarantineUpdate = (flags & Freezer.FLAG_QUARANTINEDRAWER) == Freezer.FLAG_QUARANTINEDRAWER;
        boolean featureAvailable = WidgetNotification.isFeatureAvailable(this);
        // The notification is shown or updated before the shell runs, and is cancelled afterwards
        // if the run fails.
        if (featureAvailable && sharedPrefs.getBoolean("pref_notifications_enabled", true)) {
            if ((widgetUpdate || quarantineUpdate) && action == Freezer.ACTION_ENABLE) {
                // fire notification when enabling from widget or quarantine drawer
                WidgetNotification.fire(getApplicationContext(), list, action);
            } else {
                // update notification
                WidgetNotification.update(getApplicationContext(), list, action);
            }
        }

        ArrayList<String> cmds = new ArrayList<>();
        // When packageNames is null the flattened list is empty, so no commands are built.
        if (packageNames != null) {
            for (String packageName : list) {
                // Quoting keeps each name a single shell argument, so spaces or other shell
                // characters in it are not interpreted.
                String arg = shellQuote(packageName);
                if (action == Freezer.ACTION_DISABLE) {
                    // disable package
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // use user package disable for Android versions >= ICS
                        cmds.add("pm disable-user " + arg);
                        Log.d(TAG, "pm disable-user " + packageName);
                    } else {
                        cmds.add("pm disable " + arg);
                        Log.d(TAG, "pm disable " + packageName);
                    }
                } else {
                    // enable package
                    cmds.add("pm enable " + arg);
                    Log.d(TAG, "pm enable " + packageName);
                }
            }
        }

        // execute commands
        List<String> result = Shell.run("su", cmds.toArray(new String[cmds.size()]), null, true);

        // check result
        boolean resultOk = result != null && result.size() > 0;
        // On success, local listeners, widgets and quarantine state are updated in that order,
        // before any launcher restart or package launch.
        if (resultOk) {
            boolean notificationUpdate = (flags & Freezer.FLAG_NOTIFICATION) == Freezer.FLAG_NOTIFICATION;
            if (notificationUpdate) {
                // notify local listeners about changed packages
                Intent i = new Intent(Main.ACTION_PACKAGES_CHANGED);
                i.putStringArrayListExtra("packages", list);
                i.putExtra("action", action);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }

            // update widgets accordingly
            updateWidgets(this, list);

            // refresh quarantine state
            new Quarantine().refresh(getApplicationContext());

            // restart launcher
            if (!widgetUpdate && !notificationUpdate) {
                // Runs only when neither FLAG_WIDGET nor FLAG_NOTIFICATION is set.
                Tools.restartLauncher(getApplicationContext());
            }

            // Launches the first name of the flattened list.
            if ((flags & Freezer.FLAG_LAUNCH) == Freezer.FLAG_LAUNCH) {
                // launch the first given package
                String packageName = list.get(0);
                Tools.launchPackage(getApplicationContext(), packageName);
            }
        } else {
            // cancel notification on fail
            cancelNotification(getApplicationContext());
        }

        return resultOk;
    }

    /**
     * Closes the quote, adds an escaped quote, then reopens it, so a value like it's becomes
     * 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    static void updateWidgets(Context context, ArrayList<String> packageNames) {
        // iterate over all widgets
        SharedPreferences widgetGroups = context.getSharedPreferences("com.fenroza.appquarantine.widgets", Context.MODE_PRIVATE);
        Map<String,String> allPrefs = (Map<String,String>)widgetGroups.getAll();
        if (allPrefs != null && allPrefs.size() > 0) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (String id : allPrefs.keySet()) {
                int groupId = 0;
                String packageOrGroup = allPrefs.get(id);
                if (packageOrGroup.startsWith("<")) {
                    int pos = packageOrGroup.indexOf(">");
                    String group = packageOrGroup.substring(1, pos);
                    if (group.length() > 0) {
                        groupId = Integer.valueOf(group);
                    }
                }
                // widget style
                int widgetStyle = 0;
                int pos = packageOrGroup.indexOf("@");
                // Requiring pos > 0 means an "@" at index 0 is not read as a style separator.
                if (pos > 0) {
                    String style = packageOrGroup.substring(pos + 1);
                    if (style.length() > 0) {
                        widgetStyle = Integer.valueOf(style);
                    }
                    packageOrGroup = packageOrGroup.substring(0, pos);
                }

                // get all packages of the widget's group, or the widget's single package
                ArrayList<String> apps = new ArrayList<>();
                // groupId stays 0 when the value has no "<...>" part or that part is empty, and
                // the widget is then treated as a single-package widget.
                if (groupId > 0) {
                    GroupsDatabase database = new GroupsDatabase(context.getApplicationContext());
                    database.open(true);
                    apps = database.getApps(groupId);
                    database.close();
                } else {
                    apps.add(packageOrGroup);
                }

                // update the widget if it shows any of the changed packages
                for (String packageName : apps) {
                    // A widget is updated once for each of its apps found in packageNames.
                    if (packageNames.contains(packageName)) {
                        try {
                            // A key that isn't an integer throws here and is skipped, as is any
                            // update error. Only styles 0 and 1 are refreshed through
                            // WidgetSmallProvider.
                            int appWidgetId = Integer.valueOf(id);
                            if (widgetStyle == 0 || widgetStyle == 1) {
                                WidgetSmallProvider.updateWidget(appWidgetManager, appWidgetId, context.getApplicationContext());
                            }
                        } catch (Exception ignore) {}
                    }
                }
            }
        }
    }
}
