/*
 * Reuses the group list but changes what a tap does: the group goes to the listener from
 * setListener, and the host is neither cast nor finished.
 */
package com.fenroza.aqlib;

/**
 * Lists the groups for a widget; a tap reports the group to the listener.
 */
public class ManageWidgetGroupsFragment extends GroupListFragment {

	public interface Listener {
		void onSelectedGroup(GroupData group);
	}

	private Listener mListener;

	public ManageWidgetGroupsFragment() {
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onGroupPicked(GroupData group) {
		// With no listener set, a tap does nothing.
		if (mListener != null)
			mListener.onSelectedGroup(group);
	}
}
