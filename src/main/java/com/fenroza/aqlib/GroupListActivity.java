/*
 * Lets the user pick a group for the package named in the "packageName" intent extra. It hosts a
 * GroupListFragment and, on selection, adds that package to the picked group in GroupsDatabase
 * unless it is already a member.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;

import com.fenroza.appquarantine.R;

public class GroupListActivity extends Activity implements GroupListFragment.Listener  {

    private String mPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.add_to_group);

        // fetch options
        mPackageName = getIntent().getStringExtra("packageName");

        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new GroupListFragment()).commit();
    }

    @Override
    public void onGroupSelected(GroupData groupData) {
        GroupsDatabase db = new GroupsDatabase(this);
        db.open(true);
        // add app to group
        if (!db.isAppInGroup(mPackageName, groupData.Id)) {
            db.addApp(groupData.Id, mPackageName);
        }
        db.close();
    }
}
