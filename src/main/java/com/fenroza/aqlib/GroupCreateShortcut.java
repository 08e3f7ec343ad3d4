package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// activity to create a shortcut of a group. We implement this activity because Android
// needs a special intent (ACTION_CREATE_SHORTCUT) to create a shortcut and Android wants us
// to ask for the shortcut icon and its label
public class GroupCreateShortcut extends Activity implements GroupListFragment.Listener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// start fragment that lists all groups
		getFragmentManager().beginTransaction().replace(android.R.id.content, new GroupListFragment()).commit();
	}

	// called when user selected a group
	@Override
	public void onGroupSelected(GroupData groupData) 
	{
		// create new group widget intent
        Intent shortcutIntent = new Intent(getApplicationContext(), WidgetGroupActivity.class);

        // set intent group parameter
        shortcutIntent.putExtra("groupId", groupData.Id);

        // show buttons in the group widget
        shortcutIntent.putExtra("showButtons", true);

        // create result intent
        Intent resultIntent = new Intent();
        // The launcher keeps shortcutIntent and fires it when the shortcut is tapped. The
        // "groupId" and "showButtons" extras travel with it.
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, groupData.Name);
        // The icon is the group's stored image, or the folder icon if there is none. It may be
        // null when the stored file cannot be decoded.
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, groupData.getIconAsBitmap(this));
       
        // return result
        resultIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        setResult(RESULT_OK, resultIntent);
	}
}
