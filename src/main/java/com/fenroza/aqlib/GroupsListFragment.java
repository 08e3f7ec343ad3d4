/*
 * Shows the stored groups as list rows with a name, an icon and a checkbox, and reports taps and
 * checkbox changes to the host activity through OnGroupListClickListener. refresh reads every
 * group from GroupsDatabase and marks as checked those whose names are in m_SelectedItems. It then
 * installs a new adapter on the list view found in the activity's layout. getAllSelected,
 * clearSelection and deleteAllSelected work on the Checked flags of that adapter's GroupData
 * items, which hold the selection independently of row views. All view lookups go through
 * getActivity(), so these methods need the fragment attached and its layout in place.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class GroupsListFragment extends Fragment {
	// Container Activity must implement this interface
    public interface OnGroupListClickListener {
        /**
         * Called with the group's name when that row's name text or its icon is tapped.
         */
        public void onClickedGroup(String groupName);
        
        /**
         * Called after a row's checkbox changes; the new state is already stored in the item's
         * Checked flag, and only the name is passed.
         */
        public void onSelectGroup(String groupName);
    }
    
    // reference to the activity
    private OnGroupListClickListener mListener;

    /**
     * Names to show as checked on the next refresh, matched by name; checkbox changes update
     * GroupData.Checked but never this list.
     */
    protected ArrayList<String> m_SelectedItems = new ArrayList<String>();

	@Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  
        try {
            // Casting here fails at attach time, so later callbacks can call mListener without
            // checking it; the rethrown exception names the activity.
            mListener = (OnGroupListClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGroupListClickListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.card_layout, container, false);
        return v;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// By this point the fragment's view has been added to the activity, so refresh can reach
		// the list through getActivity().findViewById.
		refresh ();
	}

	/**
	 * Collects the names of checked items in adapter order; returns an empty list when the list
	 * view or its adapter is missing, as before the first refresh.
	 */
	public ArrayList<String> getAllSelected () {
		ArrayList<String> groups = new ArrayList<String>();
		
        ListView listGroups = (ListView) getActivity().findViewById(R.id.card_thumb_and_content_layout);
        if(listGroups != null){
            // The unchecked cast holds because refresh is the only place shown that sets this
            // list's adapter, and it installs an ArrayAdapter of GroupData.
            @SuppressWarnings("unchecked")
            ArrayAdapter<GroupData> adapter = (ArrayAdapter<GroupData>) listGroups.getAdapter();
            if(adapter != null){
                for(int i=0; i<adapter.getCount(); i++){
                	GroupData item = adapter.getItem(i);
                    if(item.Checked)
                    	groups.add(item.Name);
                }
            }
        }
        
        return groups;
	}
	
	/**
	 * Removes every checked group from the database but leaves the list unchanged; call refresh
	 * afterwards to drop the deleted rows.
	 */
	public void deleteAllSelected () {
		List<String> groups = getAllSelected();
		
    	GroupsDatabase db = new GroupsDatabase(getActivity());
    	db.open(true);
    	for (String group : groups) {
    		db.removeGroup(group);
    	}
    	db.close();
	}
	
	/**
	 * Keeps the caller's list by reference and rebuilds the rows so matching names show as
	 * checked.
	 */
	public void updateSelectedItems (ArrayList<String> selectedItems) {
		m_SelectedItems = selectedItems;
		refresh ();
	}
	
	/**
	 * Clears only the items' Checked flags; m_SelectedItems keeps its names, so a later refresh
	 * checks them again.
	 */
	public void clearSelection () {
        ListView listGroups = (ListView) getActivity().findViewById(R.id.card_thumb_and_content_layout);
        if(listGroups != null){
            @SuppressWarnings("unchecked")
            ArrayAdapter<GroupData> adapter = (ArrayAdapter<GroupData>) listGroups.getAdapter();
            if(adapter != null){
                for(int i=0; i<adapter.getCount(); i++){
                	adapter.getItem(i).Checked = false;
                }
                // Makes visible rows rebind, and getView then sets each checkbox from the cleared
                // flag.
                adapter.notifyDataSetChanged();
            }
        }
	}
	
	public void refresh () {
    	GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(false);
        // Each refresh builds new GroupData objects, so earlier checkbox changes are lost unless
        // the name is in m_SelectedItems; for example, a group checked by hand comes back
        // unchecked after refresh.
        List<GroupData> groups = db.getGroups();
        db.close();
        
        for (GroupData group : groups) {
        	if (m_SelectedItems.contains(group.Name))
        		group.Checked = true;
        }
		
		// show thumbnail only if there are no groups at all
        boolean hasGroups = groups.size() > 0;
        getActivity().findViewById(R.id.card_thumbnail_layout).setVisibility(hasGroups? View.GONE : View.VISIBLE);

        ListView listGroups = (ListView) getActivity().findViewById(R.id.card_thumb_and_content_layout);
        
        ArrayAdapter<GroupData> entries = new ArrayAdapter<GroupData>(getActivity(),
                R.layout.app_list_entry, groups) {
        	
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                
                // A recycled row is reused, so every view in it must be rebound below.
                if (convertView == null) {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    row = li.inflate(R.layout.app_list_entry, null);
                } else {
                    row = convertView;
                }

                GroupData itemData = getItem(position);
                // The item is stored as a tag so listeners read the item bound at click time
                // rather than a captured position.
                row.setTag(itemData);

                TextView textName = (TextView) row.findViewById(R.id.card_header_button_overflow);
                if (textName != null) {
                	textName.setTag(itemData);
                	textName.setText(itemData.Name);
                	
                	textName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	GroupData itemData = (GroupData)v.getTag();
                        	if (itemData != null)
                        		mListener.onClickedGroup(itemData.Name);
                        }
                    });
                }

                ImageView icon = (ImageView) row.findViewById(R.id.card_header_button_frame);
                if (icon != null) {
                	// Every row gets the same drawable.
                	icon.setImageDrawable(getResources().getDrawable(R.drawable.cab_background_bottom_default));
                	
                	icon.setTag(itemData);
                	icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	GroupData itemData = (GroupData)v.getTag();
                        	if (itemData != null)
                        		mListener.onClickedGroup(itemData.Name);
                        }
                    });
                }

                CheckBox cb = (CheckBox) row.findViewById(R.id.card_header_inner_frame);
                if (cb != null) {
                	// The tag is set before setChecked, so if a recycled row's earlier listener
                	// fires during setChecked, it reads this row's item and writes the value that
                	// item already holds.
                	cb.setTag(itemData);
                	cb.setChecked(itemData.Checked);
                	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GroupData g = (GroupData)buttonView.getTag();
							if (g != null) {
								// The flag is stored before the callback, so a listener that calls
								// getAllSelected already sees the change.
								g.Checked = isChecked;
								
                        		mListener.onSelectGroup(g.Name);
							}
						}
					});
                }

                return row;
            }
        };
        listGroups.setAdapter(entries);
	}
}
