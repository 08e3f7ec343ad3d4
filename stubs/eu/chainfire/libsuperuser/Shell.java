/*
 * Stand-in for libsuperuser's Shell (eu.chainfire.libsuperuser), which no registry here serves.
 * It plays a rooted device: "pm enable / disable / disable-user / uninstall PKG" act on the
 * running app's package manager (under Robolectric, the test's package manager) and print what
 * Android's pm prints, and so does "pm list packages"; a changed state is broadcast as
 * PACKAGE_CHANGED, as the system does. Every other command runs in this machine's su / sh and
 * its real output comes back. Setting the system property "libsuperuser.noroot" to "true" plays
 * a device without root: su can't be started.
 */
package eu.chainfire.libsuperuser;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shell {

    public static final String NO_ROOT_PROPERTY = "libsuperuser.noroot";

    private static final Pattern PM = Pattern.compile(
            "^\\s*pm\\s+(enable|disable|disable-user|uninstall)\\s+'?((?:[^'\\s]|'\\\\'')+)'?\\s*$");

    public static List<String> run(String shell, String[] commands, String[] environment, boolean wantSTDERR) {
        if (shell.equals("su") && Boolean.getBoolean(NO_ROOT_PROPERTY))
            return null;
        List<String> output = new ArrayList<>();
        StringBuilder script = new StringBuilder();
        for (String command : commands) {
            Matcher m = PM.matcher(command);
            boolean list = command.trim().equals("pm list packages");
            if (m.matches() || list) {
                // commands before a pm command run first, so the output keeps their order
                if (script.length() > 0 && !runInShell(shell, script.toString(), environment, wantSTDERR, output))
                    return null;
                script.setLength(0);
                // In this stub, pm commands never reach a shell: they act on the running app's
                // package manager, and the commands queued before them run first in a separate
                // shell process. libsuperuser writes every command to one shell, so here shell
                // state such as variables or cd does not carry past a pm command.
                output.addAll(list ? listPackages() : packageManager(m.group(1), m.group(2).replace("'\\''", "'")));
            } else {
                script.append(command).append('\n');
            }
        }
        if (script.length() > 0 && !runInShell(shell, script.toString(), environment, wantSTDERR, output))
            return null;
        return output;
    }

    private static boolean runInShell(String shell, String script, String[] environment, boolean wantSTDERR, List<String> output) {
        try {
            ProcessBuilder builder = new ProcessBuilder(shell);
            builder.redirectErrorStream(wantSTDERR);
            if (!wantSTDERR)
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            if (environment != null) {
                for (String variable : environment) {
                    int pos = variable.indexOf('=');
                    if (pos > 0)
                        builder.environment().put(variable.substring(0, pos), variable.substring(pos + 1));
                }
            }
            Process process = builder.start();
            try (OutputStream in = process.getOutputStream()) {
                in.write((script + "exit\n").getBytes());
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null)
                    output.add(line);
            }
            process.waitFor();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<String> listPackages() {
        List<String> output = new ArrayList<>();
        PackageManager pm = ActivityThread.currentApplication().getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS))
            output.add("package:" + info.packageName);
        return output;
    }

    private static List<String> packageManager(String verb, String packageName) {
        List<String> output = new ArrayList<>();
        Application application = ActivityThread.currentApplication();
        PackageManager pm = application.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            output.add(verb.equals("uninstall") ? "Failure [DELETE_FAILED_INTERNAL_ERROR]"
                    : "Error: Unknown package: " + packageName);
            return output;
        }
        if (verb.equals("uninstall")) {
            pm.deletePackage(packageName, new IPackageDeleteObserver.Stub() {
                @Override
                public void packageDeleted(String name, int returnCode) {
                }
            }, 0);
            // The delete observer is ignored and Success is printed at once, whereas Android's pm
            // waits for the delete and prints Failure with a reason when it fails.
            output.add("Success");
            return output;
        }
        int state;
        String word;
        if (verb.equals("enable")) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            word = "enabled";
        } else if (verb.equals("disable")) {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            word = "disabled";
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            word = "disabled-user";
        }
        pm.setApplicationEnabledSetting(packageName, state, 0);
        // the system tells the apps of the change, as it does on a device
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[] { packageName }));
        output.add("Package " + packageName + " new state: " + word);
        return output;
    }

    public static class SU {
        public static boolean available() {
            List<String> output = run("su", new String[] { "id" }, null, false);
            if (output == null)
                return false;
            for (String line : output) {
                if (line.contains("uid=0"))
                    return true;
            }
            return false;
        }
    }
}
