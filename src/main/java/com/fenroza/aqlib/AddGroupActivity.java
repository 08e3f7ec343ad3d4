/*
 * Lets the user create a group, or edit one when the starting intent carries a groupTitle extra,
 * through two action-bar tabs that each show one fragment: a name editor and an app selection
 * list. Both fragments share one container, and selecting a tab hides one and shows the other.
 * After recreation the fragments are found again by tag instead of being added a second time. The
 * selected tab and the app selection are saved in the instance state and reapplied on restore.
 * Saving stores the name first and passes the resulting group id to the app list, flags the app
 * and quarantine lists for refresh when anything changed, and returns RESULT_OK.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

/**
 * Activity for handling groups of apps.
 *
 * Displays two tabs: one for the group name and one for the app list,
 * each backed by its own Fragment.
 */
public class AddGroupActivity extends Activity implements ActionBar.TabListener
{
	/**
	 * Request code for the filter editor, matched in onActivityResult.
	 */
	private static final int REQUEST_FILTER = 1003;

    private GroupEditFragment mGroupNameFragment;
    private WidgetGroupFragment mGroupAppsFragment;

    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.app_card);

        // Set early so that leaving through back or the home button reports a cancel; only the
        // save action replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Select edit or add mode
        String title = this.getIntent().getStringExtra("groupTitle");
        // A null title means add mode; any other value, even an empty one, selects the edit title.
        setTitle((title==null)? R.string.addGroup : R.string.check_auto_quarantine);

        // Configure ActionBar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Add tabs to the ActionBar
        actionBar.addTab(actionBar.newTab().setText(R.string.enterPasswordInstructions).setTabListener(this));
        // Adding the first tab selects it and calls onTabSelected while both fragment fields are
        // still null, which is why that callback checks them.
        actionBar.addTab(actionBar.newTab().setText(R.string.enterPassword).setTabListener(this));

        // Get / create Fragments
        mGroupNameFragment = (GroupEditFragment) getFragmentManager().findFragmentByTag("GroupNameFragment");
        // On recreation the FragmentManager keeps the earlier instances, so looking them up by tag
        // avoids creating duplicates.
        if (null == mGroupNameFragment) {
            // not found, so create one
            mGroupNameFragment = new GroupEditFragment();
        }

        mGroupAppsFragment = (WidgetGroupFragment) getFragmentManager().findFragmentByTag("GroupAppsFragment");
        if (null == mGroupAppsFragment) {
            // not found, so create one
            mGroupAppsFragment = new WidgetGroupFragment();
        }

        // Put Fragments into layout; after recreation the FragmentManager has put them back
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.app_card_inner_title, mGroupNameFragment, "GroupNameFragment");
            // The app list starts hidden, so only the name editor shows until the second tab is
            // chosen.
            transaction.add(R.id.app_card_inner_title, mGroupAppsFragment, "GroupAppsFragment").hide(mGroupAppsFragment);
            transaction.commit();
        }

        // initialize Fragments
        if (null == title) title = "";
        // Runs on every creation, including after a restore; in add mode both fragments receive an
        // empty title.
        mGroupNameFragment.setName(this, title);
        mGroupAppsFragment.setGroup(this,title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // save selected tab
        ActionBar.Tab selectedTab = getActionBar().getSelectedTab();
        if (selectedTab != null) {
            // Position 0 is the name tab and 1 is the app list.
            outState.putInt("selectedTab", selectedTab.getPosition());
        }

        // save selected application list
        ArrayList<String> selectedItems = mGroupAppsFragment.getSelectedItems();
        // Keeps the apps chosen before recreation so onRestoreInstanceState can reapply them.
        outState.putStringArrayList("selectedItems", selectedItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // restore selected tab
        if (getActionBar().getSelectedTab() != null)
        {
            // getInt returns 0 if the key is absent, which selects the name tab.
            int position = savedInstanceState.getInt("selectedTab");
            getActionBar().getTabAt(position).select();
        }

        // restore selected application list
        ArrayList<String> selectedItems = savedInstanceState.getStringArrayList("selectedItems");
        mGroupAppsFragment.updateSelectedItems(selectedItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.app_card, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show the filter item only while the app list tab is selected
		boolean selected = getActionBar().getSelectedNavigationIndex() == 1;
		// Evaluated again after each tab change, because onTabSelected calls
		// invalidateOptionsMenu.
		menu.findItem(R.id.no_root_card_more_inner_title).setVisible(selected);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Home acts like back and keeps the cancel result.
			finish();
		}
		else if (id == R.id.no_root_card_more_inner_title)
		{
			Intent intent = new Intent(this, EditFilterActivity.class);
			startActivityForResult(intent, REQUEST_FILTER);
		}
		else if (id == R.id.no_root_card_more_inner_button)
		{
			// The name is saved first because its returned group id is what the app list's save
			// receives.
			long groupId = mGroupNameFragment.save();
			mGroupAppsFragment.save(groupId);
			// Refresh flags are set only when the name or the selection changed, so an unchanged
			// save triggers no reload.
			if (mGroupNameFragment.hasNameChanged()|| mGroupAppsFragment.hasChangedSelection())
			{
				Helper.needRefreshApps(this, true);
				Helper.needRefreshQuarantine(this, true);
			}
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


    /**
     * {@inheritDoc}
     */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if ((null != mGroupAppsFragment)&&(null != mGroupNameFragment))
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Position 0 hides the app list and shows the name editor; any other position does the
            // reverse.
            transaction.hide(tab.getPosition() == 0 ? mGroupAppsFragment : mGroupNameFragment);
            transaction.show(tab.getPosition() == 0 ? mGroupNameFragment : mGroupAppsFragment);
            transaction.commit();
            invalidateOptionsMenu();
        }
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a confirmed filter change reloads the app list; a cancelled filter editor leaves it
		// unchanged.
		if (RESULT_OK == resultCode) {
			if (REQUEST_FILTER == requestCode) {
				mGroupAppsFragment.refresh();
			}
		}
	}

}
