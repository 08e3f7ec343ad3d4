/*
 * Describes one package for display: package name, label, icon source and resource id, plus
 * enabled, system and valid flags read from the PackageManager at construction. Constructors look
 * the package up and fall back to its name when it is missing; createThemedEntry swaps in an icon
 * pack's icon by matching package names. loadIcon picks where the icon comes from, getIcon turns
 * any drawable into a bitmap, and saveIcon writes that bitmap out as a PNG. Entries never change
 * after construction and can be passed between components as Parcelables.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileOutputStream;
import java.util.List;

/**
 * An app, or an icon of an icon pack, as the lists, cards, widgets and notifications show it.
 * The icon comes from the app itself, from a drawable of iconSource's resources (an icon pack,
 * or the package's own resources when iconSource is null) or from a stored group icon file
 * ("group://<id>").
 */
public class AppEntry implements Parcelable {

	/**
	 * Prefix of mIconSource that marks a group icon; the rest of the string is parsed as the group
	 * id.
	 */
	private static final String GROUP_ICON = "group://";

	private final String mPackageName;
	private final String mLabel;
	private final String mIconSource;
	private final int mIconResId;
	private final boolean mEnabled;
	private final boolean mSystemApp;
	private final boolean mValid;

	/**
	 * An empty or no longer installed package gives an entry labelled with its name that is not
	 * valid.
	 */
	public AppEntry(PackageManager pm, String packageName) {
		this(pm, packageName, find(pm, packageName));
	}

	public AppEntry(PackageManager pm, PackageInfo packageInfo) {
		// Uses the applicationInfo already in the PackageInfo instead of a second lookup; the
		// entry is valid only when that info is non-null.
		this(pm, packageInfo.packageName, packageInfo.applicationInfo);
	}

	/**
	 * The label and icon come from the caller, and the entry counts as valid even when packageName
	 * is not installed, in which case enabled and system are both false.
	 */
	public AppEntry(PackageManager pm, String packageName, String label, String iconSource, int iconResId) {
		ApplicationInfo info = find(pm, packageName);
		mPackageName = packageName;
		mLabel = label;
		mIconSource = iconSource;
		mIconResId = iconResId;
		mEnabled = info != null && info.enabled;
		mSystemApp = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		mValid = true;
	}

	/**
	 * Shared by the lookup constructors: the label is loaded through pm, and the icon is left to
	 * the app itself (no source, resource id 0).
	 */
	private AppEntry(PackageManager pm, String packageName, ApplicationInfo info) {
		mPackageName = packageName;
		mLabel = info != null ? info.loadLabel(pm).toString() : packageName;
		mIconSource = null;
		mIconResId = 0;
		mEnabled = info != null && info.enabled;
		mSystemApp = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		mValid = info != null;
	}

	/**
	 * Copies everything from app except the two icon fields, which come from icon.
	 */
	private AppEntry(AppEntry app, AppEntry icon) {
		mPackageName = app.mPackageName;
		mLabel = app.mLabel;
		mIconSource = icon.mIconSource;
		mIconResId = icon.mIconResId;
		mEnabled = app.mEnabled;
		mSystemApp = app.mSystemApp;
		mValid = app.mValid;
	}

	/**
	 * A NameNotFoundException, as for a package that is not installed, becomes null, which the
	 * callers treat as a missing package.
	 */
	private static ApplicationInfo find(PackageManager pm, String packageName) {
		try {
			return pm.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The app with the icon pack's icon for it, if icons holds one, else with its own icon. */
	public static AppEntry createThemedEntry(PackageManager pm, List<AppEntry> icons, PackageInfo packageInfo) {
		return themed(new AppEntry(pm, packageInfo), icons);
	}

	public static AppEntry createThemedEntry(PackageManager pm, List<AppEntry> icons, String packageName) {
		return themed(new AppEntry(pm, packageName), icons);
	}

	/**
	 * Linear scan in which the first icon whose package name equals the app's wins, so later
	 * duplicates are ignored; a null list returns the app unchanged.
	 */
	private static AppEntry themed(AppEntry app, List<AppEntry> icons) {
		if (icons != null) {
			for (AppEntry icon : icons) {
				if (icon.getPackageName().equals(app.getPackageName()))
					return new AppEntry(app, icon);
			}
		}
		return app;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as it is, so the caller shares it with the
		// drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1, and clamping to 1 keeps createBitmap from
		// getting a zero or negative size; a ColorDrawable, for example, gives a 1x1 bitmap.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable is scaled to fill the whole bitmap.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** For an icon-pack entry, the package of the app it themes. */
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public String toString() {
		return mLabel;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isSystemApp() {
		return mSystemApp;
	}

	public boolean isValid() {
		return mValid;
	}

	private Drawable loadIcon(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			if (mIconSource != null && mIconSource.startsWith(GROUP_ICON)) {
				long groupId = Long.parseLong(mIconSource.substring(GROUP_ICON.length()));
				Drawable icon = GroupData.getIcon(context, groupId);
				return icon != null ? icon : pm.getDefaultActivityIcon();
			}
			// With a resource id, the drawable comes from mIconSource's resources, or from the
			// package itself when that is null; this app's own package uses its own Resources
			// without asking PackageManager.
			if (mIconResId != 0) {
				String source = mIconSource != null ? mIconSource : mPackageName;
				Resources res = source.equals(context.getPackageName()) ? context.getResources()
						: pm.getResourcesForApplication(source);
				return res.getDrawable(mIconResId);
			}
			// With no icon source or resource id, the application's icon from PackageManager is
			// used.
			return pm.getApplicationIcon(mPackageName);
		} catch (Exception e) {
			return pm.getDefaultActivityIcon();
		}
	}

	/**
	 * Every icon is converted to a bitmap, whatever kind of drawable it was.
	 */
	public Bitmap getIcon(Context context) {
		return drawableToBitmap(loadIcon(context));
	}

	public Drawable getIconAsDrawable(Context context) {
		// Wraps the converted bitmap, so even a non-bitmap icon comes back as a BitmapDrawable at
		// its converted size.
		return new BitmapDrawable(context.getResources(), getIcon(context));
	}

	/** Stores the icon as a PNG file. The icon is read first: a group's icon is that very file. */
	public boolean saveIcon(Context context, String filename) {
		Bitmap icon = getIcon(context);
		// try-with-resources closes the stream on every path, and the quality of 100 is ignored by
		// the lossless PNG format; any I/O or compression failure returns false.
		try (FileOutputStream out = new FileOutputStream(filename)) {
			return icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reading constructor exactly; booleans travel as the ints
		// 1 or 0.
		out.writeString(mPackageName);
		out.writeString(mLabel);
		out.writeString(mIconSource);
		out.writeInt(mIconResId);
		out.writeInt(mEnabled ? 1 : 0);
		out.writeInt(mSystemApp ? 1 : 0);
		out.writeInt(mValid ? 1 : 0);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; any int other than 1 reads as false.
	 */
	private AppEntry(Parcel in) {
		mPackageName = in.readString();
		mLabel = in.readString();
		mIconSource = in.readString();
		mIconResId = in.readInt();
		mEnabled = in.readInt() == 1;
		mSystemApp = in.readInt() == 1;
		mValid = in.readInt() == 1;
	}

	public static final Parcelable.Creator<AppEntry> CREATOR = new Parcelable.Creator<AppEntry>() {
		@Override
		public AppEntry createFromParcel(Parcel in) {
			return new AppEntry(in);
		}

		@Override
		public AppEntry[] newArray(int size) {
			return new AppEntry[size];
		}
	};
}
