/*
 * Lists the groups from GroupLoader in a ListView. The adapter is built in onCreateView and the
 * loader started in onActivityCreated, so results always find an adapter; onLoadFinished replaces
 * its contents and onLoaderReset empties it. A tap goes through the overridable onGroupPicked,
 * while the cancel button finishes the host without a selection.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.List;

/**
 * Lists the groups with their icon and state; picking one hands it to the host activity, then
 * picking or cancelling finishes the host.
 */
public class GroupListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<GroupData>> {

	/**
	 * The host activity must implement this, since onGroupPicked casts it.
	 */
	public interface Listener {
		void onGroupSelected(GroupData groupData);
	}

	private GroupAdapter mAdapter;

	/** Rows of groups drawn with the layout group_list_entry. */
	private static class GroupAdapter extends ArrayAdapter<GroupData> {
		GroupAdapter(Context context) {
			super(context, R.layout.group_list_entry);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows; the icon and name are set on every bind.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.group_list_entry, parent, false);
			GroupData group = getItem(position);
			((ImageView) row.findViewById(R.id.icon)).setImageDrawable(group.getIcon(getContext()));
			((TextView) row.findViewById(R.id.label)).setText(group.Name);
			ImageView status = (ImageView) row.findViewById(R.id.status);
			// Status is used as a drawable resource id, and with 0 no image is set.
			if (group.Status != 0)
				status.setImageResource(group.Status);
			return row;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.groups_list, container, false);
		// Created with the view, so the loader callbacks, which start in onActivityCreated, find
		// it in place.
		mAdapter = new GroupAdapter(getActivity());
		ListView list = (ListView) view.findViewById(R.id.listGroups);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
				// Goes through onGroupPicked, so a subclass decides what a tap does.
				onGroupPicked(mAdapter.getItem(position));
			}
		});
		view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the host without calling any listener.
				getActivity().finish();
			}
		});
		return view;
	}

	/** Hands the group to the host activity, which then finishes. */
	protected void onGroupPicked(GroupData group) {
		Activity host = getActivity();
		((Listener) host).onGroupSelected(group);
		// Finishes only after the listener has run, so the host handles the group first.
		host.finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 0 is this fragment's only loader; initLoader reuses it and its data after recreation.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<GroupData>> onCreateLoader(int id, Bundle args) {
		return new GroupLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<GroupData>> loader, List<GroupData> data) {
		// Replaces rather than appends, and addAll notifies the list by default.
		mAdapter.clear();
		mAdapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader<List<GroupData>> loader) {
		// Empties the list when the loader's data is released.
		mAdapter.clear();
	}
}
