/*
 * Fills a details view for one app. showDetails(String) looks the package up and, when it is
 * found, turns it into a MyAppListEntry via PackageCache.createEntry. The entry overload then
 * writes name, icon, package name, partition, update time and version into views found through the
 * hosting activity, not through m_Layout, and wires two buttons to Tools helpers. m_Layout must be
 * set by onCreateView before either showDetails is called.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.text.DateFormat;
import java.util.Date;

public class DetailsFragment extends Fragment {
	private View m_Layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_Layout = inflater.inflate(R.layout.app_card_inner_header, container, false);
		return m_Layout;
	}

	/**
	 * Toggles the update-time text and its companion view together, so the two are shown or hidden
	 * as a pair.
	 */
	private void showDetailsAdv(int visibility) {
		getActivity().findViewById(R.id.textDetails).setVisibility(visibility);
		getActivity().findViewById(R.id.password_card_inner_title).setVisibility(visibility);
	}
	
	public void showDetails(String packageName) {
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo p = null;
		try {
			p = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// An unknown package leaves the views as they were, because the entry overload is not
		// reached at all.
		if (p != null) showDetails(PackageCache.createEntry(pm, p));
	}
	
	public void showDetails(final MyAppListEntry entry) {
		// A null entry hides the whole layout and skips the filling below.
		m_Layout.setVisibility(entry != null ? View.VISIBLE : View.GONE);
		// When the fragment is detached getActivity() is null, and then only the visibility change
		// above takes effect.
		if ((entry != null) && (getActivity() != null)) {
			TextView textSelectedApp = (TextView)getActivity().findViewById(R.id.password_card_main_inner_subtitle);
			// Name and icon views are null-checked, but the package name and partition views are
			// used unchecked and must exist in the layout.
			if (textSelectedApp != null) textSelectedApp.setText(entry.Name);
			ImageView imgSelectedApp = (ImageView)getActivity().findViewById(R.id.password_card_inner_button);
			if (imgSelectedApp != null) imgSelectedApp.setImageDrawable(entry.Icon);
			
			((TextView)getActivity().findViewById(R.id.app_card_main_inner_subtitle)).setText(entry.PackageName);
			((TextView)getActivity().findViewById(R.id.checkEnabled)).setText(entry.Partition);
			
			// Date reads the value as milliseconds since the epoch. Zero or less is treated as
			// unknown: for example, 0 makes the pair INVISIBLE, which keeps its space in the
			// layout rather than collapsing it.
			if (entry.LastUpdateTime > 0) {
				Date dateLast = new Date(entry.LastUpdateTime);
				// Uses the default locale's date-time style.
				String stringDateLast = DateFormat.getDateTimeInstance().format(dateLast);
				((TextView)getActivity().findViewById(R.id.password_card_inner_title)).setText(stringDateLast);
				showDetailsAdv(View.VISIBLE);
			} else {
				showDetailsAdv(View.INVISIBLE);
			}
			
			// A null or empty version leaves whatever text the view already had.
			if ((entry.Version != null) && (entry.Version.length() > 0))
				((TextView)getActivity().findViewById(R.id.textName)).setText(entry.Version);
			
			Button buttonAppInfo = (Button)getActivity().findViewById(R.id.ask_password_card);
			if (buttonAppInfo != null) {
				// entry is final so the listener can capture it; each call replaces the button's
				// previous listener.
				buttonAppInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Tools.showApplicationInfo(getActivity(), entry.PackageName);
					}
				});
			}
			
			Button buttonPlayStore = (Button)getActivity().findViewById(R.id.auto_quarantine_card_inner_title);
			if (buttonPlayStore != null) {
				buttonPlayStore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Tools.showGooglePlayPage(getActivity(), entry.PackageName);
					}
				});
			}
		}
	}
}
