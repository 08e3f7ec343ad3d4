/*
 * Static helpers shared across the app: package state checks and lookups, launching packages
 * directly or by unfreezing them through Freezer, opening store and app-details pages, dialogs,
 * error reports and launcher restarts. The class keeps no state, and each method takes a Context
 * or PackageManager from its caller. launchAnyPackage ties several of these together: it tries
 * launchPackage, which relies on getLaunchIntent, and otherwise falls back to
 * launchDisabledPackage.
 */
package com.fenroza.aqlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.fenroza.appquarantine.R;
import com.fenroza.errorreport.ErrorReport;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class Tools {
    static final String TAG = "Tools";

    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        return isPackageEnabled(pm, packageName);
    }

    /**
     * Only the ENABLED and DEFAULT states count as enabled. Every other state gives false, and so
     * does any exception, such as the one getApplicationEnabledSetting throws for an unknown
     * package.
     */
    @SuppressLint("NewApi")
    public static boolean isPackageEnabled(PackageManager pm, String packageName) {
        boolean isEnabled = false;

        try {
            int state = pm.getApplicationEnabledSetting(packageName);
            isEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT; 
        } catch (Exception e) {
            /* leave state as it is */
        }
        return isEnabled;
    }

    /**
     * setCancelable(false) makes back presses and outside taps do nothing, so the dialog closes
     * only through its OK button, which runs listener.
     */
    public static void showError(Activity parent, int msgResId,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(parent)
                .setMessage(msgResId)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Error)
                .setCancelable(false)
                .setNegativeButton(R.string.OK, listener)
                .create()
                .show();
    }

    /**
     * Offers to open the system app-details page of a fixed package, where the user can remove it
     * by hand. OK cancels the dialog first and then starts the settings activity from the given
     * context.
     */
    public static void removeFreeVersionManually(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true)
                .setMessage(R.string.failed_to_remove_free_version)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "com.fenroza.appquarantine", null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True for this app's own package and for three other fixed package names.
     */
    public static boolean isCriticalPackage(Context context, String packageName) {
        return packageName.equals(context.getPackageName())
            || packageName.equals("com.noshufou.android.su")
            || packageName.equals("eu.chainfire.supersu")
            || packageName.equals("com.koushikdutta.superuser");
    }

    /**
     * Opens the store page through a market: URI. If no activity handles that scheme, it falls
     * back to the https page in a browser, which in turn shows a toast if nothing can open it.
     */
    public static void showGooglePlayPage(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start an activity from a Context that is not an activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            // Google Play was not installed
            showGooglePlayPageInBrowser(context, packageName);
        }
    }

    public static void showGooglePlayPageInBrowser(Context context, String packageName) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    public static void showApplicationInfo(Context context, String packageName) {
        // Open the specific App Info page:
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        int apiLevel = Build.VERSION.SDK_INT;
        // Gingerbread (API 9) and later have a public details-settings action keyed by a package
        // URI. Older releases need the settings class named directly, with the package passed
        // under "pkg" on Froyo (API 8) and under a longer extra key before that.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            // above 2.3
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");

            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent mainIntent;
        Intent launchIntent = null;

        mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.setPackage(packageName);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
        // If the package has several launcher activities, the first one the package manager
        // returns is used; if it has none, the method returns null.
        if (infos.size() > 0) {
            ActivityInfo activity = infos.get(0).activityInfo;
            ComponentName name = new ComponentName(
                    activity.applicationInfo.packageName,
                    activity.name);

            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Start from the top of the task stack, if any
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            launchIntent.setComponent(name);
        }
        return launchIntent;
    }

    public static void launchAnyPackage(final Context context, final String packageName,
            boolean useQuarantineDrawer, boolean skipPassword) {
        boolean hasLaunched = false;
        try {
            // An installed, enabled package is started directly. A disabled one, or a name the
            // package manager does not know, goes to launchDisabledPackage instead.
            if (context.getPackageManager().getApplicationInfo(packageName, 0).enabled) {
                launchPackage(context, packageName);
                hasLaunched = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (!hasLaunched) {
            launchDisabledPackage(context, packageName, useQuarantineDrawer, skipPassword);
        }
    }

    public static void launchDisabledPackage(
            final Context context, String packageName,
            boolean useQuarantineDrawer, boolean skipPassword) {
        ArrayList<String> pkgs = new ArrayList<String>();
        pkgs.add(packageName);
        // FLAG_LAUNCH is always set, and the two booleans optionally add FLAG_QUARANTINEDRAWER and
        // FLAG_SKIPPASSWORD.
        int flags = Freezer.FLAG_LAUNCH;
        if (useQuarantineDrawer) {
            flags |= Freezer.FLAG_QUARANTINEDRAWER;
        }
        if (skipPassword) {
            flags |= Freezer.FLAG_SKIPPASSWORD;
        }

        Freezer.work(context, pkgs, Freezer.ACTION_ENABLE, flags, new Freezer.Listener() {
            public void OnWrongPassword() {
            }

            public void OnFinished(boolean successful) {
                // Only failures get a message here; success and a wrong password produce no
                // feedback.
                if (context != null && !successful) {
                    Freezer.handleErrorMessage(context, false);
                }
            }
        });
    }

    public static boolean launchPackage(Context context, String packageName) {
        boolean isLaunch = false;
        Intent intent = getLaunchIntent(context, packageName);
        if (intent != null) {
            // Returns false without starting anything when getLaunchIntent finds no launcher
            // activity, for example for a package that has only services.
            context.startActivity(intent);
            isLaunch = true;
        }
        return isLaunch;
    }

    public static void sendErrorReport(Context context) {
        // Stays empty if the app's own package cannot be looked up, which leaves a subject ending
        // in a space.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ErrorReport report = new ErrorReport.Builder(context)
                .setChooserTitle(context.getString(R.string.senderrorreport))
                .setEmailAddress("crash@reports.example")
                .setEmailSubject("App Quarantine " + appVersion)
                .setEmailText("Hi developer, here's my error report!")
                .includeRunningProcesses()
                .includePackages()
                .build();

        report.send(new ErrorReport.Listener() {
            @Override
            public void onResult(int errorCode) {
            }

            @Override
            public List<String> executeShellCommand(String command, boolean runAsRoot) {
                // Each command runs through su, and the last argument asks Shell.run to collect
                // stderr along with stdout.
                return Shell.run("su", new String[] { command }, null, true);
            }
        });
    }

    /**
     * The package names of the entries, only the checked ones when checkedOnly is set.
     */
    public static ArrayList<String> arrayList2StringList(ArrayList<MyAppListEntry> entries, boolean checkedOnly) {
        ArrayList<String> packages = new ArrayList<String>();
        for (MyAppListEntry entry : entries) {
            // Keeps the input order; with checkedOnly false, every entry is copied.
            if (!checkedOnly || entry.Checked)
                packages.add(entry.PackageName);
        }
        return packages;
    }

    /**
     * Checks whether the file can be read by actually opening it. A missing file and a permission
     * error both give false and are only logged at debug level. The stream is closed at once, and
     * a failing close is ignored.
     */
    public static boolean fileAccessible(String filename) {
        boolean accessible = false;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(filename));
            accessible = true;
        } catch (Exception e) {
            Log.d(Tools.TAG, e.toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        return accessible;
    }

    public static boolean isInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static String getDefaultPath(Context context) {
        // Builds the app's private files directory from its package name, so package a.b gives
        // /data/data/a.b/files/. mkdirs creates the directory if it is absent, and its result is
        // ignored.
        String path = "/data/data/" + context.getPackageName() + "/files/";

        // make sure the data path exists
        new File(path).mkdirs();

        return path;
    }

    static boolean restartLauncher(Context context) {
        // Returns true in every case; the launcher processes are killed only when the advanced
        // preference is on.
        boolean forceRestartLauncher = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("pref_advanced_force_restart_launcher", false);

        if (forceRestartLauncher) {
            forceRestartLauncher(context);
        }
        return true;
    }

    static void forceRestartLauncher(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();

        // retrieve a list of all installed launchers
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Lists every activity that answers the HOME intent, not just the current default one.
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        // kill all installed launchers. default launcher will be restarted automatically
        String lastPackageName = "";
        // An entry is skipped only when its package matches the one just before it, so several
        // home activities listed together from one launcher cause a single kill.
        for (ResolveInfo info : resolves) {
            if (!info.activityInfo.packageName.equals(lastPackageName)) {
                lastPackageName = info.activityInfo.packageName;
                am.killBackgroundProcesses(info.activityInfo.packageName);
            }
        }
    }
}
