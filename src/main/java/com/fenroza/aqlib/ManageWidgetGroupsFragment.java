package com.fenroza.aqlib;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenroza.appquarantine.R;

import java.util.List;

/**
 * Lists the groups for a widget; a tap reports the group to the listener.
 */
public class ManageWidgetGroupsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<GroupData>> {

	public interface Listener {
		void onSelectedGroup(GroupData group);
	}

	private Listener mListener;
	private GroupListFragment.GroupAdapter mAdapter;

	public ManageWidgetGroupsFragment() {
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_apps, container, false);
		mAdapter = new GroupListFragment.GroupAdapter(getActivity());
		ListView list = (ListView) view.findViewById(R.id.listView);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
				if (mListener != null)
					mListener.onSelectedGroup(mAdapter.getItem(position));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<GroupData>> onCreateLoader(int id, Bundle args) {
		return new GroupLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<GroupData>> loader, List<GroupData> data) {
		mAdapter.clear();
		mAdapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader<List<GroupData>> loader) {
		mAdapter.clear();
	}
}
