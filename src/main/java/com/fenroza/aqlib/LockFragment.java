package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

// Card showing the locked and unlocked apps
public class LockFragment extends Fragment {
	protected ArrayList<MyAppListEntry> m_Entries = new ArrayList<MyAppListEntry>();
	protected long m_currGroupId;
	protected int m_currMode;
	protected ArrayList<String> m_SelectedItems = new ArrayList<String>();
	protected JobSettings m_Settings = new JobSettings();

	// Container Activity must implement this interface
	public interface OnLockListener {
		public void onSelectedItem(MyAppListEntry item, boolean wasListTapped);
		public void onCheckedItem(MyAppListEntry item);
		public void onFinished(boolean success, ArrayList<String> fileList);
		public void onFinishedRefresh();
	}
	
	boolean isBusy = false; // prevents overlapping list refreshes
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (OnLockListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLockListener");
		}
	}

	public void refreshSettings() {
		Context context = this.getActivity();
		// Only for the plain list; task advanced mode is reloaded on every refresh anyway.
		if (context != null && m_currGroupId < 1) { // only if plain list view is shown, no advanced mode
			// force a reload when the app view is opened
			if (m_currMode == 3) Helper.needRefreshApps(context, true);
			if (m_currMode == 4) Helper.needRefreshQuarantine(context, true);
		}

		// If the stored filter matches none of the three values, the two Hide flags keep their
		// previous values; only HideLockedApps changes.
		if (m_currMode == 3) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String sFilter = sharedPrefs.getString("pref_filter_apps", getString(R.string.errorSuFailure));
			if (sFilter.equals(getString(R.string.errorRootFailed))) {
				// Show all apps
				m_Settings.HideSystemApps = false;
				m_Settings.HideInstalledApps = false;
			} else if (sFilter.equals(getString(R.string.error_report_instructions))){
				// Show only not installed apps
				m_Settings.HideSystemApps = false;
				m_Settings.HideInstalledApps = true;
			} else if (sFilter.equals(getString(R.string.error_storing_password))){
				// Show only installed apps (limit to data partition)
				m_Settings.HideSystemApps = true;
				m_Settings.HideInstalledApps = false;
			}
			m_Settings.HideLockedApps = true;
		} else if (m_currMode == 4) {
			// Show only locked apps, but not installed
			m_Settings.HideSystemApps = true;
			m_Settings.HideInstalledApps = true;
			m_Settings.HideLockedApps = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Choose Layout depending on lock or unlock view
		int resId = R.layout.card_overlay_layout;
		if (m_currMode == 3) resId = R.layout.group_card;
		else if (m_currMode == 4) resId = R.layout.list_header;
		View rootView = inflater.inflate(resId, container, false);
		if (m_currMode > 0) {
			// Settings must be ready before the list is bound, since RefreshListTask reloads with
			// them.
			this.refreshSettings();
			initListView((ListView) rootView.findViewById(m_currMode == 3 ? R.id.listView : R.id.uninstall_free_card), m_Entries);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup view based on App quarantine mode (locked or unlocked view)
		String sID = getTag();
		try {
			// The fragment tag holds the mode, 3 or 4 in the code below; a null or non-numeric tag
			// gives 0, which shows no list.
			m_currMode = Integer.valueOf(sID);
		} catch (Exception e) {
			m_currMode = 0;
		}
		m_currGroupId = 0; // used for task advanced mode
		
		// Keeps the entries, mode and selection across activity recreation; onAttach still rebinds
		// the listener.
		setRetainInstance(true);
	}
	
	public ArrayList<String> getSelectedItems() {
		// Create a list of all items that are checked
		ArrayList<String> items = new ArrayList<String>();
		if (this.getActivity() != null) {
			ArrayList<MyAppListEntry> arrayList = ((Main)this.getActivity()).getPackageCache().getEntries(m_currMode, m_currGroupId);
			if (arrayList != null) {
				for (MyAppListEntry entry : arrayList) {
					if (entry.Checked) items.add(entry.PackageName);
				}
			}
		}
		return items;
	}
	
	public void updateSelectedItems(ArrayList<String> items) {
		m_SelectedItems = items;
	}
	
	// Used for the task advanced feature
	public void setTagAdv(long groupId, int currMode) {
		m_currMode = currMode;
		m_currGroupId = groupId;
		this.refreshSettings();
		
		// Unlike onCreateView this looks the list up in the activity, so it must be called while
		// attached.
		initListView((ListView) this.getActivity().findViewById(R.id.undobar), m_Entries);
	}

	// Access the current mode (locked or unlocked view)
	public int getCurrMode() {
		return m_currMode;
	}

	// Methods for updating the list
	private OnLockListener mListener;
	
	public void refreshList() {
		if (!isBusy) {
			Context context = this.getActivity();
			if (context != null) {
				// Reset only in onFinishUpdateList, either straight away below or after
				// RefreshListTask finishes; calls made meanwhile are dropped, not queued.
				isBusy = true;
				// Reload list if application list needs to be refreshed
				boolean reloadList = Helper.getNeedRefreshApps(context);
				// The locked view follows its own refresh flag and ignores the apps flag.
				if (m_currMode == 4) reloadList = Helper.getNeedRefreshQuarantine(context);
				// In task advanced mode (group id above 0) the list is always reloaded, since the
				// flags below are never set for it.
				if (reloadList || m_currGroupId > 0) {
					mListener.onSelectedItem(null, false);
					new RefreshListTask().execute(); // call onFinishUpdateList()
				} else onFinishUpdateList();

				// The flags are cleared as soon as the reload starts, not when it finishes.
				if (m_currGroupId < 1) {
					// Mark cache refresh done (only for normal list view)
					if (m_currMode == 3) Helper.needRefreshApps(context, false);
					if (m_currMode == 4) Helper.needRefreshQuarantine(context, false);
				}
			}
		}
	}

	private class RefreshListTask extends AsyncTask<Void, Void, Long> {
		// load the list of apps (this is called from async task)
		protected Long doInBackground(Void... v) {
			Context context = LockFragment.this.getActivity();
			if (context != null) {
				PackageCache cache = ((Main)context).getPackageCache();
				cache.reload(m_currMode, m_Settings, m_currGroupId);
			}
			return null;
		}

		protected void onPreExecute() {
			Context context = LockFragment.this.getActivity();
			if (context != null)
				LockFragment.this.getActivity().setProgressBarIndeterminateVisibility(true);
		}
		protected void onPostExecute(Long result) {
			if (LockFragment.this.getActivity() != null) LockFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
			onFinishUpdateList();
		}
	}

	private void onFinishUpdateList() {
		Context context = this.getActivity();
		if (context != null) {
			// The adapter built in initListView wraps m_Entries itself, so clearing and refilling
			// it in place and then notifying updates the list without a new adapter.
			m_Entries.clear();
			for (MyAppListEntry entry : ((Main)context).getPackageCache().getEntries(m_currMode, m_currGroupId)) {
				// Entries come from the cache, so this sets Checked on the cached objects;
				// selections saved before a reload are reapplied here, and nothing is ever
				// unchecked.
				if (m_SelectedItems.contains(entry.PackageName)) entry.Checked = true;
				m_Entries.add(entry);
			}
			ListView lv = (ListView) this.getActivity().findViewById(m_currMode == 3 ? R.id.listView : R.id.uninstall_free_card);
			// The advanced task view has one list whatever the mode.
			if (m_currGroupId > 0) lv = (ListView) this.getActivity().findViewById(R.id.undobar); // In advanced mode (task), locked or unlocked view doesn't matter
			if (lv != null) {
				ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>) lv.getAdapter();
				adapter.notifyDataSetChanged();
			}
			// The null selection comes first so the bottom bar is reset even when the list has no
			// selectable item.
			mListener.onSelectedItem(null, false); // force updating the bottom bar

			if (lv != null) {
				ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>) lv.getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					MyAppListEntry item = adapter.getItem(i);
					if (item.Type != 1) { // skip separators
						// Selects the first real entry, as a tap would, so the detail view is not left
						// empty after a refresh.
						mListener.onSelectedItem(item, false);	// same as tapping on the list itself
						break; // only the first item is selected
					}
				}
			}
		}
		// Cleared whether or not the activity is attached, so a refresh started while detached
		// does not leave later refreshes blocked.
		isBusy = false;
		mListener.onFinishedRefresh();
	}

	public void removeProcessedFiles(ArrayList<String> successfulFiles) {
		ListView lv = (ListView) this.getActivity().findViewById(m_currMode == 3 ? R.id.listView : R.id.uninstall_free_card);
		if (m_currGroupId > 0) lv = (ListView) this.getActivity().findViewById(R.id.undobar); // In advanced mode (task), locked or unlocked view doesn't matter
		if (lv != null) {
			ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>) lv.getAdapter();

			// Look for every item in the list if it is in the success list, if so, remove it and the item from success list
			int iCount = adapter.getCount();
			// After a match, i and iCount drop by one so the item moved into slot i is checked
			// next and the loop stays in bounds.
			for (int i = 0; i < iCount; i++) {
				MyAppListEntry item = adapter.getItem(i);
				for (String sApp : successfulFiles) {
					if (item.PackageName.equals(sApp)) {
						adapter.remove(item);
						// Matched names are removed from the caller's list too; the break right
						// after keeps the for-each from going on over the changed list.
						successfulFiles.remove(sApp);
						i--;
						iCount--;
						break;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	public void clearSelection() {
		// Unselect all apps
		for (MyAppListEntry entry : m_Entries) {
			entry.Checked = false;
		}
		ListView lv = (ListView) this.getActivity().findViewById(m_currMode == 3 ? R.id.listView : R.id.uninstall_free_card);
		if (m_currGroupId > 0) lv = (ListView) this.getActivity().findViewById(R.id.undobar); // In advanced mode (task), locked or unlocked view doesn't matter
		if (lv != null) {
			ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>) lv.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	public void runAction() {
		Context context = this.getActivity();
		if (context != null) {
			freeze();
		}
	}
	private void freeze() {
		getActivity().setProgressBarIndeterminateVisibility(true);
		int action = Freezer.ACTION_DISABLE;
		// The locked view enables apps and every other mode disables them.
		if (m_currMode == 4) action = Freezer.ACTION_ENABLE; // use the list view mode to determine the action!
		int mode = Freezer.FLAG_PROGRESSBAR;
		final ArrayList<String> files = Tools.arrayList2StringList(m_Entries, true);
		Freezer.work(getActivity(), files, action, mode, new Freezer.Listener() {
			public void OnFinished(boolean isSuccess) {
				Context context = getActivity();
				if (context != null) {
					if (isSuccess) {
						// Both flags are set because a successful run moves apps between the two
						// lists.
						Helper.needRefreshApps(context, true);			// reload package lists
						Helper.needRefreshQuarantine(context, true);
					}
					if (!isSuccess) Freezer.handleErrorMessage(getActivity(), true);
					// The same list given to Freezer.work is reported back to the activity.
					mListener.onFinished(isSuccess, files);
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
			}
			// A wrong password only hides the progress bar; onFinished is not called.
			public void OnWrongPassword() {
				if (getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	private void initListView(ListView lvFiles, ArrayList<MyAppListEntry> entries) {
		if (getActivity() != null && lvFiles != null) {
			ArrayAdapter<MyAppListEntry> adapter = new ArrayAdapter<MyAppListEntry>(getActivity(), R.layout.app_list_entry, entries) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View row;
					if (convertView == null)
						row = LayoutInflater.from(getActivity()).inflate(R.layout.app_list_entry, null);
					else row = convertView;

					MyAppListEntry entry = getItem(position);

					CheckBox cb = (CheckBox) row.findViewById(R.id.card_header_inner_frame);
					if (cb != null) {
						// The tag must be set before setChecked: on a recycled row the old
						// listener fires and reads the tag, so it writes the new entry's own value
						// back.
						cb.setTag(entry);
						cb.setChecked(entry.Checked);
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Saves itemchecked (only in memory)
								MyAppListEntry entry = (MyAppListEntry) buttonView.getTag();
								entry.Checked = isChecked;
								mListener.onCheckedItem(entry);
							}
						});
					}

					// Choose if package names shall be shown or not
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					boolean showPackageNames = sharedPrefs.getBoolean("pref_advanced_show_details", false);

					// Color the app name texts depending if app is under /system or not (user or system app)
					boolean colorizeTitles = false;
					String sFilter = sharedPrefs.getString("pref_filter_apps", getString(R.string.errorSuFailure));
					// Titles are colored only when the filter equals this value, the one
					// refreshSettings treats as showing all apps.
					if (sFilter.equals(getString(R.string.errorRootFailed))) colorizeTitles = true;

					TextView tv = (TextView) row.findViewById(R.id.card_header_button_expand); // package name
					if (tv != null) {
						tv.setText(entry.PackageName != null ? entry.PackageName : "");
						tv.setVisibility(showPackageNames ? View.VISIBLE : View.GONE);
						tv.setTag(entry);
						tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								MyAppListEntry entry = (MyAppListEntry) v.getTag();
								mListener.onSelectedItem(entry, true);
							}
						});
					}
					tv = (TextView) row.findViewById(R.id.card_header_button_overflow); // app name
					if (tv != null) {
						if (entry.Name != null) tv.setText(entry.Name); 
						if (colorizeTitles && entry.Partition != null) {
							boolean isSystem = (entry.Partition.equals("system"));
							// Opaque red for apps on the system partition, opaque white otherwise;
							// set on every bind because recycled rows keep their old color.
							tv.setTextColor(isSystem ? 0xffff0000 : 0xffffffff); 
						} else tv.setTextColor(0xffffffff);
						tv.setTag(entry);
						tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								MyAppListEntry entry = (MyAppListEntry) v.getTag();
								mListener.onSelectedItem(entry, true);
							}
						});
					}
					if (entry.Icon != null) {
						ImageView iv = (ImageView) row.findViewById(R.id.card_header_button_frame);
						if (iv != null) {
							iv.setImageDrawable(entry.Icon);
							iv.setTag(entry);
							iv.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									MyAppListEntry entry = (MyAppListEntry) v.getTag();
									mListener.onSelectedItem(entry, true);
								}
							});
						}
					}
					return row;
				}
			};
			lvFiles.setAdapter(adapter);
		}
	}

	public void refresh() {
		Context context = this.getActivity();
		if (context != null) {
			// In task advanced mode refreshList reloads without these flags.
			if (m_currGroupId < 1) {
				// Request a full package cache reload
				Helper.needRefreshApps(context, true);
				Helper.needRefreshQuarantine(context, true);
			}
			// Taken before the reload so onFinishUpdateList can restore the checks on the new
			// entries.
			m_SelectedItems = getSelectedItems();
			refreshList();
		}
	}

	// Methods for custom menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean b = false;
		switch (item.getItemId()) {
		case R.id.no_root_card_inner_secondaryTitle: // refresh
			refresh();
			b = true;
			break;
		case R.id.loaderFragment: // execute
		// Both menu ids run the same action.
		case R.id.left_drawer:
			runAction();
			b = true;
			break;
		}
		if (!b) b = super.onOptionsItemSelected(item);
		return b;
	}
}
