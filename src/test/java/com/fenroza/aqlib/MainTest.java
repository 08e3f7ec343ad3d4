package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.camera", "Camera", true, true);
    }

    private Main start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.idle();
        return main;
    }

    private List<String> screen(Main main) {
        return Host.texts(main.findViewById(R.id.mainFragment));
    }

    @Test
    public void withRootTheDrawerUnlocksOnTheAppsPage() {
        Main main = start();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals("Apps", main.getActionBar().getTitle());
        assertNotNull(main.getFragmentManager().findFragmentByTag("" + R.string.system_apps));
        assertTrue(screen(main).contains("Mail"));
    }

    @Test
    public void withoutRootTheNoRootCardsShow() {
        System.setProperty(eu.chainfire.libsuperuser.Shell.NO_ROOT_PROPERTY, "true");
        Main main = start();
        List<String> texts = screen(main);
        assertTrue(texts.contains(main.getString(R.string.no_root_access)));
        assertTrue(texts.contains(main.getString(R.string.visit)));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }
}
