/*
 * Plays the device around the app under Robolectric: it installs fake packages into the shadow
 * package manager, freezes apps, stores groups, runs background work and started services until
 * nothing is left, delivers system broadcasts and answers the password screen. reset has to run in
 * each test's setUp before anything else: it makes AsyncTasks run inline, forgets old service
 * threads, turns root back on, replaces singletons that live for the whole process, and deletes
 * the app's data folders. Tests call idle after each action; it alternates running the main looper
 * with starting queued services, and waitForServices polls the IntentService worker threads that
 * startService created and keeps in the shared static list.
 */
package com.fenroza.aqlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: apps on the phone, background work, started services.
 */
class Host {
    /**
     * The unlocker package; installPro installs it under this name.
     */
    static final String UNLOCKER = "com.fenroza.appquarantinepro.unlocker";

    /** Background work runs in order on the posting thread; a device without root is off. */
    static void reset() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Drops any threads left from the previous test, so idle only waits for this test's
        // services.
        serviceThreads.clear();
        // Tests set this property to "true" to play a device without root, and clearing it turns
        // root back on.
        System.clearProperty(eu.chainfire.libsuperuser.Shell.NO_ROOT_PROPERTY);
        // the support library keeps its broadcast manager for the process, a test is a new one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // so are the activities' package monitors, registered with the application
        for (Class<?> type : new Class<?>[] { QuarantineDrawer.class, ManageFavoritesActivity.class, ManageGroupAppsActivity.class })
            ReflectionHelpers.setStaticField(type, "packageMonitor", new PackageMonitor());
        // Deletes the files earlier tests left in the app's data folder and in the second folder
        // below.
        deleteTree(new File("/data/data/" + app().getPackageName()));
        deleteTree(new File("/data/data-private/appquarantine"));
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file or a missing path, which ends
     * the recursion, and a failed delete is ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowPackageManager pm() {
        return shadowOf(app().getPackageManager());
    }

    /** Installs an app; a launchable one gets a launcher activity. */
    static void install(String packageName, String label, boolean system, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label goes into both name and nonLocalizedLabel, so the label reads the same
        // whichever field the app uses.
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        // The system flag also chooses the source path, /system/app or /data/app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + packageName + ".apk";
        pm().installPackage(info);
        if (launchable) {
            // A launchable app gets one activity named "<package>.Main" with a MAIN/LAUNCHER
            // filter, so launcher queries find it.
            android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
            pm().addActivityIfNotPresent(main);
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm().addIntentFilterForActivity(main, filter);
        }
    }

    static final String ICON_PACK = "com.example.iconpack";

    /** An icon pack (built from src/test/iconpack) with icons for Mail and Camera. */
    static void installIconPack() throws Exception {
        install(ICON_PACK, "Test Icons", false, false);
        // Builds an AssetManager over target/iconpack.apk by reflection and keys its Resources by
        // the pack's package, so the shadow package manager hands those resources out for the icon
        // pack.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, new File("target/iconpack.apk").getAbsolutePath()));
        ShadowPackageManager.resources.put(ICON_PACK, new Resources(assets,
                app().getResources().getDisplayMetrics(), app().getResources().getConfiguration()));
    }

    /** An app frozen before the test starts. */
    static void freeze(String packageName) {
        // The flags argument is 0.
        app().getPackageManager().setApplicationEnabledSetting(packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
    }

    /** Stores a group of apps, as the group editor does. */
    static long addGroup(String title, String... packages) {
        GroupsDatabase db = new GroupsDatabase(app());
        // Opened with true for writing; the readers in the tests open with false.
        db.open(true);
        long id = db.addGroup(title);
        for (String packageName : packages)
            db.addApp(id, packageName);
        db.close();
        return id;
    }

    static void installPro() {
        install(UNLOCKER, "Unlocker", false, false);
    }

    /** The worker threads of started IntentServices. */
    private static final List<Thread> serviceThreads = new ArrayList<>();

    /**
     * Lets the main looper and the started services run until nothing is left, or until a
     * service's thread waits for the user.
     */
    static void idle() {
        // The limit of 100 rounds ends a loop in which services keep starting more services.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes the intent off the queue, so each service starts once.
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                startService(intent);
                // Runs the main looper again before checking threads, since a new service may
                // queue more work.
                continue;
            }
            // Returns while a service still waits for the password, leaving its thread alive for
            // enterPassword.
            if (!waitForServices())
                return;
            // Delivers whatever the finished threads posted to the main thread, which may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app()).peekNextStartedService() == null && serviceThreads.isEmpty())
                return;
        }
    }

    /** False when a service waits for the user to enter the password. */
    private static boolean waitForServices() {
        // Waits at most 30 seconds for the worker threads before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            serviceThreads.removeIf(thread -> !thread.isAlive());
            if (serviceThreads.isEmpty())
                return true;
            // Only peeks, so that enterPassword can still take this intent later.
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PasswordCheckActivity.class.getName()))
                return false;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("a service did not finish");
            // Runs the main looper while waiting, so a worker that waits on the main thread can go
            // on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void startService(Intent intent) {
        try {
            // The unchecked cast assumes the component names a Service; a class that cannot be
            // found fails the test.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // an IntentService handles its intent on a worker thread
                Service service = Robolectric.buildService(type, intent).create().get();
                Thread thread = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
                serviceThreads.add(thread);
                thread.start();
            } else {
                // Other services run create and onStartCommand on this thread, with flags 0 and
                // start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A system broadcast: to the registered receivers, and to each enabled receiver of the
     * manifest, as the system delivers to an app of this target SDK.
     */
    static void systemBroadcast(Intent intent) {
        // First sends to receivers registered at runtime.
        app().sendBroadcast(intent);
        for (android.content.pm.ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0))
            app().sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        idle();
    }

    /** Answers the password question that a freeze opened. */
    static ActivityController<PasswordCheckActivity> enterPassword(String password) {
        // Takes the password intent that waitForServices only peeked at.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<PasswordCheckActivity> controller = Robolectric.buildActivity(PasswordCheckActivity.class, intent).setup();
        PasswordCheckActivity check = controller.get();
        ((android.widget.EditText) check.findViewById(com.fenroza.appquarantine.R.id.password)).setText(password);
        check.findViewById(com.fenroza.appquarantine.R.id.buttonOK).performClick();
        // a wrong one keeps the question open
        if (check.isFinishing())
            idle();
        return controller;
    }

    /** Every text shown in the view tree. */
    static List<String> texts(View view) {
        // Texts are collected depth first, in child order.
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
