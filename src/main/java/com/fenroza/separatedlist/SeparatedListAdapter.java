/*
 * Presents several adapters as one list by giving each section its count plus one positions, the
 * first of them for its header. getItem, getItemViewType and getView all walk the sections in
 * insertion order, subtracting each section's size from the position until it falls inside one.
 * With section A of 2 rows and section B of 3, positions 0 and 3 are headers, 1 and 2 are A's rows
 * 0 and 1, 4 to 6 are B's rows, and getCount is 7.
 */
package com.fenroza.separatedlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list adapter of sections: each section shows a header row (layout list_header) followed by
 * the rows of its own adapter. Header rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;

	/** The sections in the order they were added. */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	/**
	 * Holds the header titles in the same order as sections, so section i's header is item i here.
	 */
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			int size = section.getValue().getCount() + 1;
			if (position == 0)
				return section.getKey();
			if (position < size)
				return section.getValue().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers, plus every section's own types, each section getting its own
		// range.
		int total = 1;
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section rows are numbered after the header type. If A has one type and B has two, A's
		// rows are type 1 and B's rows are types 2 and 3.
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// A position past the end matches no section.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return headers.getView(sectionIndex, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever a section's size changes.
		return position;
	}
}
