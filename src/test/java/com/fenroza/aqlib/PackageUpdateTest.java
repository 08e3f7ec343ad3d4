/*
 * Tests how a quarantined app is handled when it is replaced by an update. setUp installs and
 * freezes Mail, records it through Quarantine.refresh, and then re-enables it the way an update
 * would. replaced() sends ACTION_PACKAGE_REPLACED for Mail, and posted() reads the notification
 * with id 1666. With auto-quarantine on, the app is frozen again silently. Otherwise a
 * notification opens PackageChangedActivity, where Yes freezes the app (and can turn
 * auto-quarantine on) and No removes it from the quarantine list.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.freeze("com.example.mail");
        // The refresh happens while Mail is frozen, so Quarantine records it as quarantined before
        // the re-enable below makes it look updated.
        new Quarantine().refresh(Host.app());
        // the update brings the app back enabled
        Host.app().getPackageManager().setApplicationEnabledSetting("com.example.mail",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    }

    static void replaced() {
        // The data URI names the package, which is how the receiver learns which app was replaced.
        Host.systemBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.mail", null)));
    }

    static Notification posted() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing has been posted under id 1666, which the silent and ignored cases
        // assert.
        return shadowOf(manager).getNotification(1666);
    }

    @Test
    public void anUpdatedQuarantinedAppIsFrozenAgainSilentlyWithAuto() {
        // The preference must be set before the broadcast, because the receiver reads it when the
        // broadcast arrives.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_advanced_auto_quarantine", true).commit();
        replaced();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        assertNull(posted());
    }

    @Test
    public void withoutAutoTheNotificationAsksAndYesFreezes() throws Exception {
        replaced();
        // Without auto-quarantine nothing is frozen until the user answers the notification.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.mail"));
        Notification notification = posted();
        assertEquals("'Mail' has been replaced!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts the question activity; the started intent is then
        // captured and used to build that activity.
        notification.contentIntent.send();
        Intent ask = shadowOf(Host.app()).getNextStartedActivity();
        PackageChangedActivity activity = Robolectric.buildActivity(PackageChangedActivity.class, ask).setup().get();
        assertEquals("Mail", ((android.widget.TextView) activity.findViewById(R.id.textSelectedApp)).getText().toString());
        ((android.widget.CheckBox) activity.findViewById(R.id.checkAutoQuarantine)).setChecked(true);
        // Yes, with the checkbox ticked, freezes Mail, switches auto-quarantine on and closes the
        // question.
        activity.findViewById(R.id.buttonYes).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("pref_advanced_auto_quarantine", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noRewritesTheQuarantineList() throws Exception {
        replaced();
        posted().contentIntent.send();
        PackageChangedActivity activity = Robolectric.buildActivity(PackageChangedActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().get();
        // No leaves Mail enabled and removes it from the Quarantine store, so query returns null.
        activity.findViewById(R.id.buttonNo).performClick();
        assertNull(new Quarantine().query(Host.app(), "com.example.mail"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.mail"));
    }

    @Test
    public void anAppStillFrozenOrNotQuarantinedIsLeftAlone() {
        // With update detection off, the replace broadcast produces no notification.
        Settings.setDetectUpdates(Host.app(), false);
        replaced();
        assertNull(posted());
        // Detection is switched back on so the second check tests only the quarantine condition:
        // Other was installed but never frozen or recorded, so its replacement is ignored too.
        Settings.setDetectUpdates(Host.app(), true);
        Host.install("com.example.other", "Other", false, true);
        Host.systemBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.other", null)));
        assertNull(posted());
    }
}
