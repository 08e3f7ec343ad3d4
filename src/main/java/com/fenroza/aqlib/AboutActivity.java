/*
 * Puts a single AboutFragment in the activity's content area, with no layout of its own.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts AboutFragment.
 */
public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment by itself, so it is only
        // added on a first start.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment()).commit();
    }
}
