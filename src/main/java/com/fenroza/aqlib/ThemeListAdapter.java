/*
 * Fills each row of a list of AppEntry items from themes_list_entry: the row's icon view gets the
 * bitmap from the entry's getIcon, and its label view gets the entry's toString.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

/**
 * Icon packs with their icon and label (layout themes_list_entry).
 */
public class ThemeListAdapter extends ArrayAdapter<AppEntry> {

	public ThemeListAdapter(Context context) {
		super(context, R.layout.themes_list_entry);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, since every row shares one layout. A new row is
		// inflated against parent without being attached, because the list adds it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.themes_list_entry, parent, false);
		AppEntry entry = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageBitmap(entry.getIcon(getContext()));
		((TextView) row.findViewById(R.id.label)).setText(entry.toString());
		return row;
	}
}
