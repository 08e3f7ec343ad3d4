/*
 * Shows a card where the user picks permission groups, either one by one in a checkable list or
 * all at once with a single checkbox, and stores the choice in GroupsDatabase. On each resume,
 * loadPermissions reads the stored ids and builds a sorted list from the platform's permission
 * groups that PermissionsHelper maps to a positive id. updateFilter then binds that list to the
 * list view. While the checkbox is checked, the list and its overlay label are hidden, and
 * getPermissions returns a one-entry marker list instead of the groups. Across a configuration
 * change, the host passes the checkbox state and the selected names back through updateSelection
 * and updatePermissions, and loadPermissions uses them instead of the database.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterFragment extends Fragment {

    // list of permission groups
    private ArrayList<PermissionData> mPermissions = new ArrayList<>();
    // marker list used when all permissions are selected
    private ArrayList<PermissionData> mCheckAllMarker = new ArrayList<>();
    // list of permissions selected by the user
    private ArrayList<String> mSelectedPermissions = new ArrayList<>();
    // checkbox to enable all
    private CheckBox mCheckAll;
    // flag if screen orientation changed, for save and restore settings
    private boolean mScreenOrientationChanged;

    public FilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.card_base_layout, container, false);
        mCheckAll = (CheckBox)v.findViewById(R.id.card_content_expand_layout);
        if (mCheckAll != null) {
            // The listener fires only when the checked state actually changes. This includes the
            // setChecked call in loadPermissions, so list visibility follows both user taps and
            // the restored value.
            mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateControls(isChecked);
                }
            });
        }

        return v;
    }

    /**
     * Views are looked up through the activity, not the fragment's own view, so nothing happens
     * while detached. checked=true hides both views and false shows them.
     */
    private void updateControls(boolean checked) {
        if (getActivity() != null) {
            // hide or show label overlapping the list when all permissions are selected
            TextView labelOverlap = (TextView)getActivity().findViewById(R.id.card_overlap);
            if (labelOverlap != null) {
                labelOverlap.setVisibility(checked ? View.GONE : View.VISIBLE);
            }

            // hide or show list of permission groups when all permissions are selected
            ListView listGroups = (ListView)getActivity().findViewById(R.id.card_thumb_and_content_layout);
            if (listGroups != null) {
                listGroups.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation. The marker list always holds exactly one PermissionData.All()
        // entry, which getPermissions hands out in place of the group list.
        mScreenOrientationChanged = false;
        mCheckAllMarker.clear();
        mCheckAllMarker.add(PermissionData.All());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters: loadPermissions refills mPermissions before updateFilter builds the
        // adapter over that same list.
        loadPermissions();
        updateFilter();
    }

    /**
     * The host reads this to carry the all-checkbox state across a configuration change.
     */
    public boolean getSelection() {
        CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.card_content_expand_layout);
        return checkBox.isChecked();
    }

    /**
     * Setting the flag makes later loadPermissions calls skip the database state, both for the
     * checkbox and for each group.
     */
    public void updateSelection(boolean checked) {
        CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.card_content_expand_layout);
        checkBox.setChecked(checked);

        // remember screen orientation changed
        mScreenOrientationChanged = true;
    }

    /**
     * Stores the reference itself. loadPermissions compares entries against display names, which
     * are the values getSelectedPermissions returns.
     */
    public void updatePermissions(ArrayList<String> permissions) {
        // remember list of permissions on screen orientation changed
        mSelectedPermissions = permissions;
    }

    /**
     * Collects names from whichever list getPermissions picks, so while the all-checkbox is
     * checked the result comes from the marker entry alone.
     */
    public ArrayList<String> getSelectedPermissions() {
        ArrayList<String> items = new ArrayList<>();

        ArrayList<PermissionData> permissions = getPermissions();
        for(PermissionData data : permissions) {
            if (data.Checked) {
                items.add(data.Name);
            }
        }

        return items;
    }

    /**
     * If the checkbox isn't found, the individual group list is returned.
     */
    public ArrayList<PermissionData> getPermissions() {
        boolean checked = false;
        CheckBox checkBox = (CheckBox)getActivity().findViewById(R.id.card_content_expand_layout);
        if (checkBox != null) {
            checked = checkBox.isChecked();
        }
        return checked ? mCheckAllMarker : mPermissions;
    }

    /**
     * Replaces the stored selection completely: all rows are removed first, then either the marker
     * or the group list is written.
     */
    public void save() {
        GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(true);
        db.removeAllPermissions();
        db.addPermissions(getPermissions());
        db.close();
    }

    private void loadPermissions() {
        // load stored permissions
        GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(false);
        // The database is closed before the returned ids are used; only membership tests follow.
        List<Integer> listPermissions = db.getPermissions();
        db.close();

        // if screen orientation not changed, then set enabled permissions from database
        if (!mScreenOrientationChanged)
        {
            // check "all" if the all-permissions marker is stored
            boolean checkedAll = listPermissions.contains(PermissionData.ALL);
            CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.card_content_expand_layout);
            if (checkBox != null) {
                checkBox.setChecked(checkedAll);
            }
        }

        mPermissions.clear();
        PackageManager pm = getActivity().getPackageManager();
        List<PermissionGroupInfo> listGroups = pm.getAllPermissionGroups(0);
        for (PermissionGroupInfo group : listGroups) {
            // Groups without a positive id from PermissionsHelper are left out of the list.
            int permissionId = PermissionsHelper.getStringId(group.name);
            if (permissionId > 0) {
                PermissionData data = new PermissionData();
                data.Id = permissionId;
                data.Name = PermissionsHelper.translate(getActivity(), group.name);
                // In-memory names take precedence after a configuration change; otherwise stored
                // ids decide. For example, stored ids [5, 9] check only the groups with id 5 or 9.
                if (mScreenOrientationChanged) {
                    // screen orientation changed
                    data.Checked = mSelectedPermissions.contains(data.Name);
                } else {
                    data.Checked = listPermissions.contains(permissionId);
                }
                mPermissions.add(data);
            }
        }

        // Sorting with PermissionData's own compareTo makes the order independent of the package
        // manager's order.
        Collections.sort(mPermissions, new Comparator<PermissionData>() {
            public int compare(PermissionData obj1, PermissionData obj2) {
                return obj1.compareTo(obj2);
            }
        });
    }

    private void updateFilter() {
        ListView listGroups = (ListView)getActivity().findViewById(R.id.card_thumb_and_content_layout);

        // setup list view holding the list of permission groups
        ArrayAdapter<PermissionData> adapter = new ArrayAdapter<PermissionData>(getActivity(), R.layout.auto_quarantine_card, mPermissions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                if (convertView == null) {
                    row = LayoutInflater.from(getActivity()).inflate(R.layout.auto_quarantine_card, null);
                } else {
                    row = convertView;
                }

                final PermissionData data = getItem(position);

                TextView textName = (TextView) row.findViewById(R.id.card_header_button_overflow);
                if (textName != null) {
                    textName.setText(data.Name);
                }

                CheckBox checkEnabled = (CheckBox)row.findViewById(R.id.card_header_inner_frame);
                if (checkEnabled != null) {
                    // The tag is set before setChecked. A recycled row still carries its old
                    // listener, which reads the tag, so it writes the current item's own value
                    // back instead of changing the previous item.
                    checkEnabled.setTag(data);
                    checkEnabled.setChecked(data.Checked);
                    checkEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PermissionData data = (PermissionData) buttonView.getTag();
                            data.Checked = isChecked;
                        }
                    });
                }

                return row;
            }
        };
        listGroups.setAdapter(adapter);
    }
}
