/*
 * Saves and loads thirteen integer settings in a flat file in the app's external files directory,
 * one byte per setting in a fixed order. Save writes the fields in that order. Restore first
 * resets each of those fields to its default, then reads them back in the same order, and any
 * value missing because the file is short keeps its default. The static helpers test for the file
 * and delete it.
 */
package com.fenroza.aqlib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads & writes the legacy quarantine configuration file in the external files directory.
 */

public class LegacySettings {

	/**
	 * File name, resolved inside getExternalFilesDir(null).
	 */
	private static final String QUA_SETTINGS = "qua_settings";
	
	/**
	 * Defaults that Restore uses before reading and for bytes past the end of the file; each fits
	 * in one byte.
	 */
	private static final int default_Confirm = 1;
	private static final int default_AutoQuarantine = 1;
	private static final int default_AppFilter = 0;
	private static final int default_AutoQuarantineUpdates = 0;
	private static final int default_HideSystemServices = 1;
	private static final int default_ShowDetails = 0;
	private static final int default_WidgetDirectLaunch = 1;
	private static final int default_ForceLauncherRestart = 0;
	private static final int default_WidgetTransparentBackground = 1;
	private static final int default_WidgetLabelVisibility = 1;
	private static final int default_WidgetIconVisibility = 1;
	private static final int default_WidgetNotifications = 1;
	private static final int default_WidgetNotificationsActiveOnly = 1;
	
	/**
	 * Save writes only the low 8 bits of each field, so values outside 0..255 do not round-trip;
	 * for example, 256 is stored as 0 and -1 comes back as 255.
	 */
	public int value_Confirm;
	public int value_AutoQuarantine_Old;
	public int value_AppFilter;
	public int value_AutoQuarantineUpdates;
	public int value_DetectUpdates;
	public int value_HideSystemServices;
	public int value_ShowDetails;
	public int value_WidgetDirectLaunch;
	public int value_ForceLauncherRestart;
	public int value_WidgetTransparentBackground;
	public int value_WidgetLabelVisibility;
	public int value_WidgetIconVisibility;
	public int value_WidgetNotifications;
	public int value_WidgetNotificationsActiveOnly;

	static final String TAG = "QuarantineSettings";
	
	// Utility to check if qua settings still exist
	public static boolean usingLegacySettings (Context context) {
	    File ext_dir = context.getExternalFilesDir(null);
		File qua_ext = new File(ext_dir, QUA_SETTINGS);
		// The directory is not null-checked here; with a null parent, File resolves the bare name
		// on its own.
		return qua_ext.exists();
	}
	
	// Utility to wipe qua settings
	public static void wipeLegacySettings (Context context) {
	    File ext_dir = context.getExternalFilesDir(null);
		File qua_ext = new File(ext_dir, QUA_SETTINGS);
		// The delete result is ignored, so a missing file is not an error.
		qua_ext.delete();
	}
	
	// instance save method
	public boolean Save(Context context) {
		boolean initialized = false;
	    File ext_dir = context.getExternalFilesDir(null);
		
		if (ext_dir != null) {
			File qua_ext = new File(ext_dir, QUA_SETTINGS); 
					
			try {
		    	// Opening the stream truncates any existing file, so a successful save leaves
		    	// exactly these 13 bytes.
		    	FileOutputStream out = new FileOutputStream (qua_ext);
				
				// The byte order here is the file format and must match Restore; append new
				// settings at the end of both methods so older, shorter files still load.
				out.write(value_Confirm);
				out.write(value_AutoQuarantine_Old);
				out.write(value_AppFilter);
				out.write(value_AutoQuarantineUpdates);
				out.write(value_HideSystemServices);
				out.write(value_ShowDetails);
				out.write(value_WidgetDirectLaunch);
				out.write(value_ForceLauncherRestart);
				out.write(value_WidgetTransparentBackground);
				out.write(value_WidgetLabelVisibility);
				out.write(value_WidgetIconVisibility);
				out.write(value_WidgetNotifications);
				out.write(value_WidgetNotificationsActiveOnly);
		    	
				out.flush();
				out.close();
				
				initialized = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		return initialized;
	}
	
	// instance restore method 
	public boolean Restore(Context context) {

		// False means the directory or file was missing or a read failed; every field not yet read
		// then keeps its default.
		boolean initialized = false;
		
		value_Confirm = default_Confirm;
		value_AutoQuarantine_Old = default_AutoQuarantine;
		value_AppFilter = default_AppFilter;
		value_AutoQuarantineUpdates = default_AutoQuarantineUpdates;
		value_HideSystemServices = default_HideSystemServices;
		value_ShowDetails = default_ShowDetails;
		value_WidgetDirectLaunch = default_WidgetDirectLaunch;
		value_ForceLauncherRestart = default_ForceLauncherRestart;
		value_WidgetTransparentBackground = default_WidgetTransparentBackground;
		value_WidgetLabelVisibility = default_WidgetLabelVisibility;
		value_WidgetIconVisibility = default_WidgetIconVisibility;
	    value_WidgetNotifications = default_WidgetNotifications;
	    value_WidgetNotificationsActiveOnly = default_WidgetNotificationsActiveOnly;

	    File ext_dir = context.getExternalFilesDir(null);
		
		if (ext_dir != null) {
			File qua_ext = new File(ext_dir, QUA_SETTINGS); 

			try {
		    	FileInputStream in = new FileInputStream (qua_ext);
		    	
		    	// read returns 0..255, or -1 at end of file; a 10-byte file gives -1 for the last
		    	// three fields, which the checks below turn into defaults.
		    	value_Confirm = in.read();
		    	value_AutoQuarantine_Old = in.read();
		    	value_AppFilter = in.read();
		    	value_AutoQuarantineUpdates = in.read();
		    	value_HideSystemServices = in.read();
		    	value_ShowDetails = in.read();
		    	value_WidgetDirectLaunch = in.read();
		    	value_ForceLauncherRestart = in.read();
		    	value_WidgetTransparentBackground = in.read();
		    	value_WidgetLabelVisibility = in.read();
		    	value_WidgetIconVisibility = in.read();
		    	value_WidgetNotifications = in.read();
		    	value_WidgetNotificationsActiveOnly = in.read();
		    	
		    	in.close();
				
				// missing values (end of file) fall back to the defaults
				if (value_Confirm < 0) 
				    value_Confirm = default_Confirm;
				if (value_AutoQuarantine_Old < 0)
				    value_AutoQuarantine_Old = default_AutoQuarantine;
				if (value_AppFilter < 0)
				    value_AppFilter = default_AppFilter;
				if (value_AutoQuarantineUpdates < 0)
				    value_AutoQuarantineUpdates = default_AutoQuarantineUpdates;
				if (value_HideSystemServices < 0)
				    value_HideSystemServices = default_HideSystemServices;
				if (value_ShowDetails < 0)
				    value_ShowDetails = default_ShowDetails;
				if (value_WidgetDirectLaunch < 0)
				    value_WidgetDirectLaunch = default_WidgetDirectLaunch;
				if (value_ForceLauncherRestart < 0)
				    value_ForceLauncherRestart = default_ForceLauncherRestart;
				if (value_WidgetTransparentBackground < 0)
				    value_WidgetTransparentBackground = default_WidgetTransparentBackground;
				if (value_WidgetLabelVisibility < 0)
				    value_WidgetLabelVisibility = default_WidgetLabelVisibility;
				if (value_WidgetIconVisibility < 0)
				    value_WidgetIconVisibility = default_WidgetIconVisibility;
				if (value_WidgetNotifications < 0)
				    value_WidgetNotifications = default_WidgetNotifications;
				if (value_WidgetNotificationsActiveOnly < 0)
				    value_WidgetNotificationsActiveOnly = default_WidgetNotificationsActiveOnly;
				
				// Even an empty file counts as restored, with every field at its default.
				initialized = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		return initialized;
	}
}
