/*
 * Shows one package as a row with its name, a possibly themed icon and an on/off switch for
 * freezing it. setData supplies the package name before onResume, which calls refresh to rebuild
 * the row. While the fragment is started, a receiver refreshes the row again whenever that package
 * changes. Tapping the switch, or the name or icon of a frozen package, calls Freezer.work and
 * reports the result to the host's OnToggleListener.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class ToggleFragment extends Fragment {
    static final String TAG = "ToggleFragment";

    // The container Activity must implement this interface so the frag can deliver messages
    public interface OnToggleListener {
        /** Called when toggle has finished */
        void onFinished(boolean successful);
    }

    private OnToggleListener mListener;
    private String mPackageName;
    private View mLayout;
    private boolean mIsLocked;
	/**
	 * Set by setData and read back through getFinishAfterToggle; nothing else in this class reads
	 * it.
	 */
	private boolean mFinishAfterToggle = false;

    private BroadcastReceiver mPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // The intent data is a package URI such as package:org.example.app, and stripping the
            // scheme leaves the bare name to compare.
            String packageName = data.toString().replace("package:", "");
            if (packageName.equals(mPackageName)) {
                refresh();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
         super.onAttach(activity);
         try {
             mListener = (OnToggleListener)activity;
         } catch (ClassCastException e) {
             throw new ClassCastException(activity.toString() + 
            		 " must implement OnToggleListener");
         }
    }
    
    public boolean getFinishAfterToggle() {
    	return mFinishAfterToggle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.toggle_list_entry, container, false);
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Registered here and unregistered in onStop, so broadcasts only refresh the row while the
        // fragment is started. The two calls must stay paired, or unregisterReceiver throws.
        getActivity().registerReceiver(mPackageChangedReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mPackageChangedReceiver);
    }
    
	@Override
	public void onResume() {
		super.onResume();
        refresh();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A frozen package is unfrozen and launched in one step. An enabled one is launched
			// directly, and the activity finishes only if a launcher activity was found.
			if (mIsLocked) {				
				toggle(true);
			} else {
				if (Tools.launchPackage(getActivity(), mPackageName)) {
					getActivity().finish();
				}
			}
		}
	};

    private void refresh() {
    	// determine theme
        IconPackManager iconPackManager = new IconPackManager(getActivity());
        // When no theme is set, no icon pack is opened and icons stays null for createThemedEntry.
        String theme = iconPackManager.getDefaultTheme();
        List<AppEntry> icons = null;
        if (theme != null && !theme.isEmpty()) {
            iconPackManager.setFilter(mPackageName);
            icons = iconPackManager.openIconPack(theme);
        }
        
        PackageManager pm = getActivity().getPackageManager();
        AppEntry entry = AppEntry.createThemedEntry(pm, icons, mPackageName);

        // mIsLocked mirrors the package's disabled state and decides both the switch image and
        // what a tap will do.
        mIsLocked = !entry.isEnabled(); 
        
        TextView textName = (TextView)mLayout.findViewById(R.id.textName);
        textName.setText(entry.toString());
        textName.setOnClickListener(onClickListener);

        ImageView imgIcon = (ImageView)mLayout.findViewById(R.id.imgIcon);
        imgIcon.setImageDrawable(entry.getIconAsDrawable(getActivity()));
        imgIcon.setOnClickListener(onClickListener);

        ImageView iconToggle = (ImageView)mLayout.findViewById(R.id.imgToggle);
        iconToggle.setImageDrawable(getResources().getDrawable(mIsLocked ? 
        		R.drawable.widget_off : R.drawable.widget_on));
        // The switch only toggles, without launching, unlike taps on the name or icon.
        iconToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		toggle(false);
            }
        });
    }
    
    public void setData(String packageName, boolean finishAfterToggle) {
    	mPackageName = packageName;
    	mFinishAfterToggle = finishAfterToggle;
    }
    
    private void toggle(boolean launch) {
		ArrayList<String> packages = new ArrayList<String>();
		packages.add(mPackageName);
		// A locked package is enabled and an unlocked one disabled. For example, with mIsLocked
		// true and a tap on the name, the action is ACTION_ENABLE and the flags are FLAG_WIDGET |
		// FLAG_LAUNCH.
		int action = mIsLocked ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE;
		int flags = Freezer.FLAG_WIDGET;
		if (launch) {
			flags |= Freezer.FLAG_LAUNCH;
		}
		Freezer.work(getActivity(), packages, action, flags, new Freezer.Listener() {
			public void OnWrongPassword() {
			}
			public void OnFinished(boolean successful) {
                // The callback may arrive after the fragment has detached. getActivity() is then
                // null, and both the error message and the listener call are skipped.
                if (getActivity() != null) {
                    if (!successful) {
                        Freezer.handleErrorMessage(getActivity(), true);
                    }
                	mListener.onFinished(successful);
                }
			}
		});
		// The state flips as soon as the work is started, without waiting for OnFinished, so the
		// switch image below changes at once.
		mIsLocked = !mIsLocked;
        
        // update icon
        ImageView iconToggle = (ImageView)mLayout.findViewById(R.id.imgToggle);
        iconToggle.setImageDrawable(getResources().getDrawable(mIsLocked ? 
        		R.drawable.widget_off : R.drawable.widget_on));
    }
}
