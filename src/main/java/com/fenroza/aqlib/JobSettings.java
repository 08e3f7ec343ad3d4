/*
 * Three flags, all off by default, so a new instance hides nothing.
 */
package com.fenroza.aqlib;

/**
 * Which apps a list of the older screens hides.
 */
public class JobSettings {
	public boolean HideSystemApps = false;
	public boolean HideInstalledApps = false;
	public boolean HideLockedApps = false;
}
