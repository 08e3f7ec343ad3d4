/*
 * Tests setting a password and the password check on unfreezing. typePasswords opens
 * PasswordActivity, fills both fields and presses save. Matching input is stored and the activity
 * closes, while a mismatch or a too-short entry shows an error dialog that shownError reads. The
 * pro-edition tests click a quarantined app in the drawer grid and answer the password check
 * through Host.enterPassword.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Each call builds a fresh activity; the idle after save lets any error dialog or finish take
     * effect before the caller checks.
     */
    static PasswordActivity typePasswords(String first, String second) {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        Host.idle();
        ((EditText) activity.findViewById(R.id.editPassword1)).setText(first);
        ((EditText) activity.findViewById(R.id.editPassword2)).setText(second);
        shadowOf(activity).clickMenuItem(R.id.save);
        Host.idle();
        return activity;
    }

    static String shownError() {
        // Reads the most recent dialog, so after several typePasswords calls it reflects only the
        // last one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void matchingPasswordsAreStored() {
        PasswordActivity activity = typePasswords("secret", "secret");
        assertEquals("secret", PasswordManager.read());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mismatchAndTooShortAreRefused() {
        typePasswords("secret", "secreT");
        assertEquals(Host.app().getString(R.string.password_mismatch), shownError());
        // A three-character password is refused as too short even when both fields match.
        typePasswords("abc", "abc");
        assertEquals(Host.app().getString(R.string.password_too_short), shownError());
        // Neither refused attempt stored anything.
        assertEquals("", PasswordManager.read());
    }

    @Test
    public void aStoredPasswordThatCannotBeReadDeniesAccess() throws Exception {
        Host.installPro();
        Host.install("com.example.mail", "Mail", false, true);
        Host.freeze("com.example.mail");
        assertTrue(PasswordManager.store("secret"));
        // Overwrites the stored key with three arbitrary bytes, so the password saved just above
        // can no longer be read back.
        java.nio.file.Files.write(java.nio.file.Paths.get("/data/data-private/appquarantine/aqkey.dat"), new byte[] { 1, 2, 3 });

        // With an unreadable password, the main screen locks its navigation drawer closed and
        // shows the password card.
        Main main = MainTest.start();
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));
        assertTrue(main.findViewById(R.id.password_card_inner_title).isShown());

        QuarantineDrawer quarantine = DrawerTest.open();
        AppListFragment page = DrawerTest.page(quarantine, 0);
        // Clicking the first quarantined app asks for the password; even the right one leaves Mail
        // disabled, because the stored password cannot be read.
        DrawerTest.grid(page).performItemClick(DrawerTest.grid(page).getChildAt(0), 0, 0);
        Host.idle();
        // Pausing leaves the check activity, the way a user would.
        Host.enterPassword("secret").pause();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
    }

    @Test
    public void inProAFreezeAsksForThePassword() {
        Host.installPro();
        Host.install("com.example.mail", "Mail", false, true);
        Host.freeze("com.example.mail");
        assertTrue(PasswordManager.store("secret"));
        QuarantineDrawer drawer = DrawerTest.open();
        AppListFragment quarantine = DrawerTest.page(drawer, 0);

        DrawerTest.grid(quarantine).performItemClick(DrawerTest.grid(quarantine).getChildAt(0), 0, 0);
        Host.idle();
        // A wrong password clears the field and keeps the check open.
        org.robolectric.android.controller.ActivityController<PasswordCheckActivity> check = Host.enterPassword("wrong");
        // a wrong password is refused and the question stays until the user leaves it
        assertEquals("", ((EditText) check.get().findViewById(R.id.password)).getText().toString());
        // Leaving the check unanswered keeps Mail disabled.
        check.pause();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));

        // A second attempt with the correct password unfreezes Mail.
        DrawerTest.grid(quarantine).performItemClick(DrawerTest.grid(quarantine).getChildAt(0), 0, 0);
        Host.idle();
        Host.enterPassword("secret");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.mail"));
    }
}
