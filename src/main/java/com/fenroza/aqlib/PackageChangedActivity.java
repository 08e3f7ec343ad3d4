/*
 * Shows a prompt about a changed package whose name and title arrive as intent extras, under the
 * same keys PackageChangedService puts in its notification intent. The screen shows the package's
 * icon and title and offers two choices. Yes disables the package through Freezer, optionally
 * switching on auto-quarantine for later changes, and closes only on success. No leaves the
 * package enabled, runs a quarantine refresh, flags the app list for reload, updates matching
 * widgets and closes.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class PackageChangedActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.package_changed);

        Bundle b = getIntent().getExtras();
        // Without extras the layout stays as inflated and neither button gets a listener.
        if (b == null)
            return;

        final String packageName = b.getString("com.fenroza.appquarantine.packageName");
        String packageTitle = b.getString("com.fenroza.appquarantine.packageTitle");

        final Context ctx = getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> listPkg = pm.getInstalledPackages(0);
        // Scans installed packages for the named one, skipping this app's own package; if none
        // matches, the icon and title views keep their layout defaults.
        for (int a = 0; a < listPkg.size(); ++a) {
            PackageInfo p = listPkg.get(a);
            if (p.packageName.equals(getPackageName()) == false) {
                if (p.packageName.equals(packageName)) {
                    ImageView iv = (ImageView) findViewById(R.id.imgSelectedApp);
                    if (iv != null) {
                        iv.setImageDrawable(p.applicationInfo.loadIcon(pm));
                    }
                    TextView textSelectedApp = (TextView) findViewById(R.id.textSelectedApp);
                    if (textSelectedApp != null) {
                        textSelectedApp.setText(packageTitle);
                    }
                    break;
                }
            }
        }

        Button buttonYes = (Button) findViewById(R.id.buttonYes);
        if (buttonYes != null) {
            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context context = PackageChangedActivity.this.getApplicationContext();

                    // check auto-quarantine
                    CheckBox cbAutoQ = (CheckBox) findViewById(R.id.checkAutoQuarantine);
                    if (null != cbAutoQ && cbAutoQ.isChecked()) {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // This is the preference PackageChangedService reads to disable replaced
                        // apps without asking.
                        sharedPrefs.edit().putBoolean("pref_advanced_auto_quarantine", true).apply();
                    }

                    ArrayList<String> pkgs = new ArrayList<String>();
                    pkgs.add(packageName);
                    freeze(pkgs);
                }
            });
        }

        Button buttonNo = (Button) findViewById(R.id.buttonNo);
        if (buttonNo != null) {
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context context = PackageChangedActivity.this.getApplicationContext();

                    // refresh and mark changed package
                    Quarantine q = new Quarantine();
                    q.refresh(context);
                    Helper.needRefreshApps(context, true);

                    // update all widgets matching this entry
                    ArrayList<String> pkgs = new ArrayList<String>();
                    pkgs.add(packageName);
                    Freezer.updateWidgets(context, pkgs);

                    PackageChangedActivity.this.finish();
                }
            });
        }

    }

    /**
     * Runs the disable action with flags 0, so the password step is not skipped as it is in the
     * service. A wrong password is ignored and the screen stays open, and a failure is reported
     * through handleErrorMessage while the screen also stays open.
     */
    private void freeze(ArrayList<String> pkgs) {
        Freezer.Listener listener = new Freezer.Listener() {
            @Override
            public void OnWrongPassword() {
            }

            @Override
            public void OnFinished(boolean successful) {
                if (!successful)
                    Freezer.handleErrorMessage(PackageChangedActivity.this, true);
                if (successful) {
                    PackageChangedActivity.this.finish();
                }
            }
        };
        Freezer.work(this, pkgs, Freezer.ACTION_DISABLE, 0, listener);
    }

}
