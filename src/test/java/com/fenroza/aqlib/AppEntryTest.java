/*
 * Robolectric tests of AppEntry against packages installed through Host. A themed entry takes an
 * icon pack's icon only for packages the pack covers, and the enabled and system flags come from
 * the package. A missing package or an unreadable group icon still yields an icon. Icons are
 * compared by colour, not by identity.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEntryTest {
    PackageManager pm;

    @Before
    public void setUp() {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.game", "Game", false, true);
        Host.install("com.example.camera", "Camera", true, true);
        pm = Host.app().getPackageManager();
    }

    /**
     * Reads only the centre pixel, so two icons count as equal when they share that colour.
     */
    static int colorOf(Bitmap icon) {
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void themedEntryTakesThePackIconForItsPackageOnly() throws Exception {
        Host.installIconPack();
        List<AppEntry> icons = new IconPackManager(Host.app()).openIconPack(Host.ICON_PACK);
        AppEntry mail = AppEntry.createThemedEntry(pm, icons, "com.example.mail");
        assertEquals("Mail", mail.toString());
        assertEquals("com.example.mail", mail.getPackageName());
        Bitmap packIcon = null;
        // Finds the pack's own icon for mail, to compare with the themed entry's icon.
        for (AppEntry icon : icons)
            if (icon.getPackageName().equals("com.example.mail"))
                packIcon = icon.getIcon(Host.app());
        assertEquals(colorOf(packIcon), colorOf(mail.getIcon(Host.app())));

        AppEntry game = AppEntry.createThemedEntry(pm, icons, "com.example.game");
        // Game must keep the icon that a plain AppEntry gives it.
        assertEquals(colorOf(new AppEntry(pm, "com.example.game").getIcon(Host.app())), colorOf(game.getIcon(Host.app())));
    }

    @Test
    public void stateAndKindComeFromThePackage() {
        // A frozen package reports isEnabled false. Camera, installed with the third argument
        // true, is the one that reports isSystemApp.
        Host.freeze("com.example.mail");
        assertFalse(new AppEntry(pm, "com.example.mail").isEnabled());
        assertTrue(new AppEntry(pm, "com.example.game").isEnabled());
        assertTrue(new AppEntry(pm, "com.example.camera").isSystemApp());
        assertFalse(new AppEntry(pm, "com.example.game").isSystemApp());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMissingPackageGivesAnInvalidEntryWithAnIcon() throws Exception {
        AppEntry gone = AppEntry.createThemedEntry(pm, null, "com.example.gone");
        assertFalse(gone.isValid());
        assertEquals("com.example.gone", gone.toString());
        assertNotNull(gone.getIcon(Host.app()));
        // An empty package name is likewise invalid.
        assertFalse(new AppEntry(pm, "").isValid());

        // a group icon file that can't be read
        assertTrue(new java.io.File(GroupData.getFilename(Host.app(), 7)).createNewFile());
        assertNotNull(new AppEntry(pm, Host.app().getPackageName(), "Work", "group://7", 0).getIcon(Host.app()));
    }
}
