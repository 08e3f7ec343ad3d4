/*
 * Shows the apps of one group, chosen by the "groupId" intent extra, in a single activity. It
 * looks up the group's title in GroupsDatabase, then attaches or reuses a group-apps fragment and
 * a toggle-button fragment. Enable-all and disable-all presses go to the group fragment, and the
 * activity finishes once that fragment reports that it has launched something.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.fenroza.appquarantine.R;

public class WidgetGroupActivity extends Activity 
	implements ToggleFragment.OnToggleListener,
	ToggleButtonFragment.OnToggleButtonListener {
	
	private WidgetGroupFragment mGroupAppsFragment;
	private ToggleButtonFragment mToggleButtonFragment;
	private String mGroupName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		
		boolean showButtons = getIntent().getBooleanExtra("showButtons", false);
		// A missing extra gives group id 0.
		long groupId = getIntent().getLongExtra("groupId", 0);
		
		GroupsDatabase db = new GroupsDatabase(this);
		db.open(false);
		mGroupName = db.getGroupTitle(groupId);
		db.close();
		
		final FragmentManager fragmentManager = getFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		
		// Looking fragments up by tag reuses the instances restored after a recreation instead of
		// adding duplicates.
		mGroupAppsFragment = (WidgetGroupFragment) fragmentManager.findFragmentByTag("GroupAppsFragment");
		if (mGroupAppsFragment == null) {
			mGroupAppsFragment = new WidgetGroupFragment();
			ft.add(R.id.mainFragment, mGroupAppsFragment, "GroupAppsFragment");
		}
		// These setters run on every creation, for reused fragments as well as new ones.
		mGroupAppsFragment.setGroup(this, mGroupName);
		mGroupAppsFragment.setGroupExclusive();
		mGroupAppsFragment.setAllowExecute();
		
		mToggleButtonFragment = (ToggleButtonFragment) fragmentManager.findFragmentByTag("ToggleButtonFragment");
		if (mToggleButtonFragment == null) {
			mToggleButtonFragment = new ToggleButtonFragment();
			ft.add(R.id.buttonFragment, mToggleButtonFragment, "ToggleButtonFragment");
			
			// Hiding applies only when the fragment is first added, so a reused fragment keeps its
			// earlier visibility.
			if (!showButtons)
				ft.hide(mToggleButtonFragment);
		}
		
		ft.commit();
	}

	@Override
	public void onFinished(boolean doFinish) {
		// The activity finishes only when the group fragment reports that it has launched
		// something.
		if (mGroupAppsFragment.hasLaunched())
			this.finish();
	}

	@Override
	public void onEnableAll() {
		mGroupAppsFragment.toggleAll(true);
	}
	
	@Override
	public void onDisableAll() {
		mGroupAppsFragment.toggleAll(false);
	}
}
