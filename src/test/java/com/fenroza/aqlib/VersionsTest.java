/*
 * Checks that Versions.isPro is false at first and turns true once Host.installPro has run.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest {
    @Test
    public void freeUntilTheUnlockerIsInstalled() {
        assertFalse(Versions.isPro(Host.app()));
        Host.installPro();
        assertTrue(Versions.isPro(Host.app()));
    }
}
