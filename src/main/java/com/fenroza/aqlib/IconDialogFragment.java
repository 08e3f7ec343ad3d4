package com.fenroza.aqlib;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.fenroza.appquarantine.R;

import java.util.List;

/**
 * App list that shows the icons of a single icon pack. setTheme must be called before the loader
 * is created, because getPackageLoader reads mTheme's package name.
 */
public class IconDialogFragment extends AppListFragment {
	
	public interface Listener {
		void onIconSelected(AppEntry theme);
	}

	private Listener mListener; 
	
	private AppEntry mTheme;
	
	public void setListener (Listener listener) {
		mListener = listener;
	}

	public void setTheme(AppEntry theme) {
		mTheme = theme;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getDialog().setTitle(R.string.select_icon);
	}

	@Override
	protected int getLoaderId() {
		return 0;
	}

	@Override
	protected Loader<List<AppEntry>> getPackageLoader() {
		// we pass our theme package and create a fake app entry list, which will query all icons from this theme 
		// in the icon loader and create as many virtual icon entries as theres support for
		
		return new IconLoader(getActivity(), mTheme.getPackageName());
	}

	@Override
	protected void onActionClick(int position, View view, AppEntry entry) {
		// setListener must have been called before the first click. The fragment is dismissed
		// after one icon is picked.
		mListener.onIconSelected(entry);
		
		dismiss();
	}

	@Override
	protected void onActionLongClick(int position, View view, AppEntry entry) {
		// do nothing
	}

	@Override
	protected boolean getNeedStatus() {
		return false;
	}

}
