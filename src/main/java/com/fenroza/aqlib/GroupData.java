package com.fenroza.aqlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.fenroza.appquarantine.R;

import java.io.File;
import java.util.ArrayList;

// this data structure represents all data about one app group
// which is uhm... the group's name, id, status and packages that
// belong to the group
public class GroupData
{
	public long Id;
	public String Name;
	public int Status;
	public boolean Checked;
	public ArrayList<String> Packages;
	
	private Drawable Icon;
	
	public GroupData()
	{
		// Packages is never null after construction, even for an empty group.
		Packages = new ArrayList<String>();
	}
	
	public GroupData(long id, String name)
	{
		this();
		Id = id;
		Name = name;
		// Every new group starts with status 0.
		Status = 0;
	}
	    
    public static String getFilename(Context context, long groupId)
    {
        // One file per group id. For example, group 5 maps to <files dir>/group_5.png.
        return context.getFilesDir().getPath() + "/group_" + groupId + ".png";
    }
    
    public static void removeIcon(Context context, long groupId)
    {
        String filename = getFilename(context, groupId);
        File f = new File(filename);
        
        if (f.exists())
        {
        	// The result of delete is ignored, and a missing file is not an error.
        	f.delete();
        }
    }

    public static Drawable getIcon(Context context, long groupId)
    {
        // Drawable.createFromPath returns null for a file it cannot decode, which is why the
        // bitmap helpers check for null.
        String filename = getFilename(context, groupId);

    	// load the stored icon, otherwise our default groups icon
        return new File(filename).exists() ? Drawable.createFromPath(filename)
                : context.getResources().getDrawable(R.drawable.folder);
    }
    
    public static Bitmap getIconAsBitmap(Context context, long groupId)
    {
    	Drawable icon = getIcon(context, groupId);
    	return (icon != null) ? AppEntry.drawableToBitmap(icon) : null;
    }

    public Drawable getIcon(Context context)
    {
    	return getIcon(context, Id);
    }
    
    // return icon as bitmap 
    public Bitmap getIconAsBitmap(Context context)
    {
    	Drawable icon = getIcon(context);
    	return (icon != null) ? AppEntry.drawableToBitmap(icon) : null;
    }
	
	// compare groups by name, ignoring case
	public int compareTo(GroupData obj2)
	{
		// Name must not be null on this object. The class does not implement Comparable, so
		// callers invoke this directly.
		return Name.compareToIgnoreCase(obj2.Name);
	}
}
