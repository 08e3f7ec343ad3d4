package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the installed-apps list in two files named QUA_FILE, one in the default path and one in
 * the external files dir. Each line has the form "<label>;<package>".
 */
public class Quarantine {

    private static final String QUA_FILE = "quarantine";
    static final String TAG = "Quarantine";

    private ArrayList<QuarantineEntry> qua_list = new ArrayList<>();

    /**
     * Check if only the external storage holds a quarantine list.
     *
     * @return Return false if an internal quarantine list is existing or no external one.
     */
    public boolean check(Context context) {

        // check internal storage
        File qua_local = new File(Tools.getDefaultPath(context), QUA_FILE);
        if (qua_local.isFile()) {
            return false;
        }

        // check external storage
        return checkExternalStorage(context);
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, which counts as "no
     * external list".
     */
    private boolean checkExternalStorage(Context context) {

        // check external storage
        File ext_dir = context.getExternalFilesDir(null);
        if (ext_dir != null) {
            File qua_ext = new File(ext_dir, QUA_FILE);
            return qua_ext.isFile();
        }

        return false;
    }

    /**
     * Create a new quarantine list internally and on external storage (if available).
     *
     * @param context Your local context.
     */
    public boolean refresh(Context context) {

        // reset the quarantine list
        qua_list.clear();

        // get a list of installed packages
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        for (int i = 0; i < apps.size(); i++) {
            PackageInfo p = apps.get(i);

            // add to quarantine list if disabled
            if (!p.packageName.equals(context.getPackageName()) && (!Tools.isPackageEnabled(pm, p.packageName))) {
                qua_list.add(new QuarantineEntry(p.applicationInfo.loadLabel(pm).toString(), p.packageName));
            }
        }

        // save changes (internally and on external storage)
        boolean success = false;
        File qua_local = new File(Tools.getDefaultPath(context), QUA_FILE);
        if (update(context, qua_local)) {

            // save to external storage
            File ext_dir = context.getExternalFilesDir(null);
            if (ext_dir != null) {
                File qua_ext = new File(ext_dir, QUA_FILE);
                if (update(context, qua_ext)) {
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Writes the quarantine list to the given file.
     *
     * @param context Your local context.
     */
    private boolean update(Context context, File qua_file) {
        boolean success = false;
        try (FileOutputStream out = new FileOutputStream(qua_file)) {
            for (QuarantineEntry entry : qua_list) {
                out.write((entry.Name + ";" + entry.PackageName + "\n").getBytes());
            }
            out.flush();
            success = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return success;
    }

    /**
     * Returns null when the file cannot be opened or read; callers must handle that.
     */
    private String[] read_lines(File file) {

        String[] lines = null;
        String buf = "";
        try (FileInputStream input = new FileInputStream(file)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            for (;;) {
                int ch = reader.read();
                if (ch == -1) {
                    break;
                } else {
                    buf += (char)ch;
                }
            }

        } catch (FileNotFoundException e) {
            return lines;
        } catch (IOException e) {
            return lines;
        }

        // parse lines
        lines = buf.split("\n");
        return lines;
    }

    /**
     * Takes only the second field of each line. A line without ';' (for example the empty line
     * from an empty file) has length 1 and is skipped. Missing or unreadable files give an empty
     * list.
     */
    private ArrayList<String> read_packages(File file) {

        ArrayList<String> packages = new ArrayList<>();
        String[] lines = read_lines(file);
        if (lines == null) {
            return packages;
        }

        // parse all lines
        for (String line : lines) {

            // <label>;<package>
            String fields[] = line.split(";");
            if (fields.length > 1) {
                packages.add(fields[1]);
            }
        }
        return packages;
    }

    /**
     * Returns a list of all packages in the external quarantine list.
     *
     * @param context Your local context.
     */
    public ArrayList<String> getPackages(Context context) {

        File qua_ext = new File(context.getExternalFilesDir(null), QUA_FILE);
        return read_packages(qua_ext);
    }

    /**
     * Returns the label for a package in the quarantine list.
     *
     * @param context Your local context.
     * @param packageName The package we are looking for.
     */
    public String query(Context context, String packageName) {

        File qua_local = new File(Tools.getDefaultPath(context), QUA_FILE);
        if (qua_local.isFile()) {

            // parse all lines from quarantine file
            String[] lines = read_lines(qua_local);
            if (lines == null) {
                return null;
            }
            for (String line : lines) {

                // <name>;<package>
                String fields[] = line.split(";");
                if (fields.length > 1) {

                    // found?
                    if (fields[1].equals(packageName)) {
                        return fields[0];
                    }
                }
            }
        }
        return null;
    }
}
