/*
 * Asks whether to disable again the apps recorded in the quarantine list on external storage. Yes
 * reads the package names from that list and hands them to Freezer to disable; on success it opens
 * Main with Default=1 and closes. No rewrites the quarantine list from the apps disabled right
 * now, relaunches this app's launch activity with NoAutoQuarantine set to true, and finishes.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

public class QuarantineRestore extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qua_restore);

        // set message text
        View panel = findViewById(R.id.view_panel);
        // Each lookup is null-checked, so a layout without these ids leaves that part blank or
        // inactive instead of failing.
        if (panel != null) {
            TextView textInfo = (TextView)panel.findViewById(R.id.info_text);
            if (textInfo != null) {
                textInfo.setText(R.string.restore_instructions);
            }
        }

        // add event handler
        Button buttonYes = (Button)findViewById(R.id.buttonYes);
        if (buttonYes != null) {
            buttonYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // grab the quarantine list
                    ArrayList<String> packages =
                        new Quarantine().getPackages(getApplicationContext());

                    // disable packages again
                    freeze(packages);
                }
            });
        }

        Button buttonNo = (Button)findViewById(R.id.buttonNo);
        if (buttonNo != null) {
            buttonNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // create a new quarantine list, even if no changes found
                    new Quarantine().refresh(QuarantineRestore.this);

                    // restart the application without auto quarantine progress
                    Context context = QuarantineRestore.this;
                    Bundle extras = new Bundle();
                    extras.putBoolean("NoAutoQuarantine", true);
                    PackageManager pm = context.getPackageManager();
                    Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
                    i.putExtras(extras);
                    context.startActivity(i);

                    // close this activity to not re-enter here again
                    finish();
                }
            });
        }
    }

    /**
     * Disables the given packages with no Freezer flags, and a wrong-password callback is ignored.
     * On failure the error is shown and this screen stays open; on success Main is opened with
     * Default=1 and this activity finishes.
     */
    private void freeze(ArrayList<String> packageNames) {
        Freezer.work(this, packageNames, Freezer.ACTION_DISABLE,
                0, new Freezer.Listener() {
                    @Override
                    public void OnWrongPassword() { }

                    @Override
                    public void OnFinished(boolean successful) {
                        // The two checks exclude each other: exactly one of them runs for each
                        // result.
                        if (!successful) {
                            Freezer.handleErrorMessage(QuarantineRestore.this, true);
                        }
                        if (successful) {
                            Intent i = new Intent(QuarantineRestore.this, Main.class);
                            i.putExtra("Default", 1);
                            startActivity(i);
                            finish();
                        }
                    }
                });
    }
}
