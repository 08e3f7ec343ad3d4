/*
 * Robolectric tests of the About screen reached from Main. about() starts Main, taps the second
 * entry of list_more, builds AboutActivity from the intent Main started and returns its first
 * fragment. One test follows the version, licenses and error report preferences through to the
 * e-mail chooser. The other checks that the rate preference gets an intent only once the store
 * package is installed.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    static PreferenceFragment about() {
        Main main = MainTest.start();
        ListView more = (ListView) main.findViewById(R.id.list_more);
        // Item 1 is the entry that starts AboutActivity; getNextStartedActivity below reads that
        // intent.
        more.performItemClick(more.getChildAt(1), 1, 1);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void aboutShowsTheVersionAndOpensLicensesAndTheErrorReport() {
        PreferenceFragment about = about();
        assertEquals("1.0", about.findPreference("pref_about_version").getSummary());

        Intent licenses = about.findPreference("pref_about_licenses").getIntent();
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, licenses).setup().get();
        assertTrue(((TextView) license.findViewById(R.id.license_info)).getText().toString().contains("cardslib"));

        Intent report = about.findPreference("pref_about_errorreport").getIntent();
        Robolectric.buildActivity(ErrorReportActivity.class, report).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chooser is started from ErrorReport's onPostExecute, so it can only be read after
        // pending work has run.
        Host.idle();
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // Both sections must appear in the format ErrorReport.appendSection writes, each heading
        // followed by the first line of that command's output.
        assertTrue(text.contains("--- Running processes ---\n  PID"));
        assertTrue(text.contains("--- Packages ---\npackage:com.fenroza.appquarantine\n"));
        assertEquals("App Quarantine 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void storeLinksNeedTheStore() {
        assertNull(about().findPreference("pref_about_rate").getIntent());
        // The store package is installed between two calls to about(), and each call builds a
        // fresh screen that sees the current packages.
        Host.install("com.android.vending", "Play Store", true, true);
        assertEquals("market://details?id=com.fenroza.appquarantine",
                about().findPreference("pref_about_rate").getIntent().getDataString());
    }
}
