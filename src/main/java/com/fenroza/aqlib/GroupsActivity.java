/*
 * Lists groups in a GroupsListFragment and opens AddGroupActivity to create or edit a group. A
 * contextual action mode deletes the selected groups. The result code is set to RESULT_OK at
 * creation and is never changed. A successful add or edit, and every delete, refreshes the list
 * and raises the apps and quarantine refresh flags through Helper. The fragment tracks the
 * selection as strings; this activity saves and restores it across recreation and reads it to
 * choose menu visibility and the action-mode title.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class GroupsActivity extends Activity implements GroupsListFragment.OnGroupListClickListener {

    /**
     * The two request codes mark add and edit results; onActivityResult refreshes the same way for
     * both.
     */
    private static final int REQUEST_ADD = 1001;
    private static final int REQUEST_EDIT = 1002;

    private GroupsListFragment mGroupsListFragment;

    private ActionMode mActionMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_thumbnail_layout);

        setTitle(R.string.enter_group_name);

        // initialize result code
        setResult(RESULT_OK);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // host fragments
        mGroupsListFragment = (GroupsListFragment) getFragmentManager().findFragmentByTag("1");
        if (mGroupsListFragment == null) {
            mGroupsListFragment = new GroupsListFragment();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The fragment is added only when the layout has this container and the fragment is not
        // already attached, so recreation never adds a second copy. The transaction is committed
        // even when it is empty.
        if (findViewById(R.id.app_card_inner_title)!=null && !mGroupsListFragment.isAdded()) {
            ft.add(R.id.app_card_inner_title, mGroupsListFragment, "1");
        }
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // remember selected items
        ArrayList<String> selectedItems = mGroupsListFragment.getAllSelected();
        // onRestoreInstanceState pushes this list back into the fragment. That runs after onStart,
        // so the fragment already exists by then.
        outState.putStringArrayList("selectedItems", selectedItems);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore selected items
        ArrayList<String> selectedItems = savedInstanceState.getStringArrayList("selectedItems");
        mGroupsListFragment.updateSelectedItems(selectedItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        List<String> selectedGroups = mGroupsListFragment.getAllSelected();

        // show edit
        MenuItem menuItemEdit = menu.findItem(R.id.list_more);
        if (menuItemEdit!=null) {
            // R.id.list_more shows only when exactly one group is selected, and R.id.helper_cards
            // when one or more are selected. The null checks cover menus that lack these items.
            menuItemEdit.setVisible(selectedGroups.size()==1);
        }

        // show delete
        MenuItem menuItemDelete = menu.findItem(R.id.helper_cards);
        if (menuItemDelete!=null) {
            menuItemDelete.setVisible(selectedGroups.size()>0);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.no_root_card) {
            Intent i = new Intent(this, AddGroupActivity.class);
            startActivityForResult(i, REQUEST_ADD);
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results for other request codes, change nothing.
        if (resultCode==RESULT_OK && (requestCode==REQUEST_ADD || requestCode==REQUEST_EDIT)) {
            mGroupsListFragment.refresh();

            // refresh other activities
            needRefresh();
        }
    }

    private void needRefresh() {
        Helper.needRefreshApps(this, true);
        Helper.needRefreshQuarantine(this, true);
    }

    @Override
    public void onClickedGroup(String title) {
        Intent i = new Intent(this, AddGroupActivity.class);
        i.putExtra("groupTitle", title);
        startActivityForResult(i, REQUEST_EDIT);
    }

    @Override
    public void onSelectGroup(String title) {
        // show multi-select bar
        int itemCount = mGroupsListFragment.getAllSelected().size();
        // The action mode starts on the first selection and is reused after that. Its title shows
        // the count: three selected groups gives the plural form for 3. Dropping to zero selected
        // finishes the mode.
        if (itemCount>0) {
            if (mActionMode==null) {
                mActionMode = startActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(getResources().getQuantityString(
                    R.plurals.favorites_removed, itemCount, itemCount));
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            // onDestroyActionMode also clears this field; setting it here keeps it null even when
            // no mode existed.
            mActionMode = null;
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.actionbar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean bRet = false;
            if (item.getItemId() == R.id.helper_cards) {
                // Deletes before refreshing so the reloaded list no longer shows the removed
                // groups. Finishing the mode then clears the selection through
                // onDestroyActionMode.
                mGroupsListFragment.deleteAllSelected();
                mGroupsListFragment.refresh();
                needRefresh();
                mode.finish();
                bRet = true;
            }
            return bRet;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both on an explicit finish and when the user closes the bar, so the selection
            // and mActionMode are reset in either case.
            mGroupsListFragment.clearSelection();
            mActionMode = null;
        }
    };
}
