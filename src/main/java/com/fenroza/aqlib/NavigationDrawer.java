/*
 * Builds and drives a slide-in navigation drawer for a host activity. It has a main list of
 * fragment entries and a fixed second list with settings and about entries, both shown through
 * array adapters. The constructor finds the DrawerLayout and locks it closed. Callers register
 * entries with setFragment and then call build, which copies them into the adapters and wires the
 * click listeners and the action-bar toggle; setEnabled unlocks the drawer. Clicking a main entry
 * runs select, which swaps the matching fragment into the main container, checks the row and sets
 * the action bar title; clicking a second-list entry only closes the drawer and reports the
 * position to the Listener.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class to provide a slide-in drawer
 * navigation which is using a simple ArrayAdapter.
 */
public class NavigationDrawer {

    /**
     * Callback for drawer clicks; each method receives the row index within its own list, after
     * the drawer has been asked to close.
     */
    public interface Listener {
        void onClickedItem(int position);

        void onClickedMore(int position);
    }

    /**
     * One row's data: label holds a string resource id and icon a drawable resource id, both
     * handed straight to setText and setImageResource.
     */
    class DrawerItem {
        int label;
        int icon;

        DrawerItem(int label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Array adapter for the "Settings" and "About" items
     */
    class DrawerMoreArrayAdapter extends ArrayAdapter<DrawerItem> {

        private final LayoutInflater inflater;
        private final DrawerItem[] values;

        public DrawerMoreArrayAdapter(Context context, DrawerItem[] values) {
            super(context, R.layout.navigation_drawer_more, values);
            this.values = values;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row and fills it from the values array by position.
            View rowView = inflater.inflate(R.layout.navigation_drawer_more, parent, false);
            TextView labelView = (TextView) rowView.findViewById(R.id.label);
            ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);

            DrawerItem item = values[position];

            labelView.setText(item.label);
            iconView.setImageResource(item.icon);

            return rowView;
        }
    }

    /**
     * Array adapter for the main drawer items
     */
    class DrawerItemArrayAdapter extends ArrayAdapter<DrawerItem> {

        private final LayoutInflater inflater;
        private final DrawerItem[] values;
        private final Context context;

        public DrawerItemArrayAdapter(Context context, DrawerItem[] values) {
            super(context, R.layout.navigation_drawer_item, values);
            this.context = context;
            this.values = values;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = inflater.inflate(R.layout.navigation_drawer_item, parent, false);
            TextView labelView = (TextView) rowView.findViewById(R.id.label);
            ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);

            DrawerItem item = values[position];

            labelView.setText(item.label);
            // The row at the list's checked position, set by select through setItemChecked, is
            // drawn bold; every other row is reset to normal so a reused layout does not keep a
            // stale bold label.
            if (position == mDrawerListView.getCheckedItemPosition()) {
                labelView.setTypeface(null, Typeface.BOLD);
            } else {
                labelView.setTypeface(null, Typeface.NORMAL);
            }
            iconView.setImageResource(item.icon);

            return rowView;
        }
    }

    /**
     * Handles the second list, where position 0 is settings and 1 is about, following the keys
     * build appends to mDrawerMore.
     */
    private class DrawerMoreClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            mListener.onClickedMore(position);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // select runs before the listener, so the fragment and title are already switched when
            // onClickedItem is called.
            select(position);
            mDrawerLayout.closeDrawer(mDrawerList);
            mListener.onClickedItem(position);
        }
    }

    private Activity mParent;
    private ListView mDrawerListView;
    private LinearLayout mDrawerList;
    private ListView mDrawerListMore;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private Listener mListener;

    /**
     * Fragments are keyed by their label resource id, while drawer items are keyed by the position
     * given to setFragment; select bridges the two through the item's label.
     */
    private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
    private SparseArray<DrawerItem> mDrawerItems = new SparseArray<DrawerItem>();
    private SparseArray<DrawerItem> mDrawerMore = new SparseArray<DrawerItem>();

    public NavigationDrawer(Activity parent) {
        mParent = parent;
        mDrawerLayout = (DrawerLayout) mParent.findViewById(R.id.drawer_layout);
        // The drawer stays locked closed until setEnabled is called.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public ActionBarDrawerToggle drawerToggle() {
        return mDrawerToggle;
    }

    void setEnabled() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Must be called before build, which copies mDrawerItems into the adapter only once; entries
     * added later do not appear in the list.
     */
    void setFragment(int position, Fragment fragment, int text, int icon) {
        mFragments.append(text, fragment);
        mDrawerItems.append(position, new DrawerItem(text, icon));
    }

    /**
     * Initialize adapters, click listeners and the drawer toggle.
     */
    void build(Listener listener) {
        mListener = listener;

        // more items (settings and about)
        mDrawerMore.append(0, new DrawerItem(R.string.settings, R.drawable.ic_action_settings));
        mDrawerMore.append(1, new DrawerItem(R.string.pref_about, R.drawable.ic_action_info));

        // navigation drawer list
        mDrawerList = (LinearLayout) mParent.findViewById(R.id.left_drawer);
        mDrawerListView = (ListView) mDrawerList.findViewById(R.id.list_items);
        // asArray orders entries by ascending key, so a clicked row index matches the position
        // passed to setFragment only when positions run contiguously from 0.
        mDrawerListView.setAdapter(new DrawerItemArrayAdapter(mParent, asArray(mDrawerItems)));
        mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerListMore = (ListView) mDrawerList.findViewById(R.id.list_more);
        mDrawerListMore.setAdapter(new DrawerMoreArrayAdapter(mParent, asArray(mDrawerMore)));
        mDrawerListMore.setOnItemClickListener(new DrawerMoreClickListener());

        // toggle that ties the drawer to the action bar
        mDrawerToggle = new ActionBarDrawerToggle(
                mParent,
                mDrawerLayout,
                R.drawable.ic_drawer, /* drawer icon */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            // Restores the title last stored by select once the drawer closes.
            public void onDrawerClosed(View view) {
                // creates call to onPrepareOptionsMenu()
                mParent.getActionBar().setTitle(mDrawerTitle);
                mParent.invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                // While the drawer is open the app name is shown in place of the section title.
                mParent.getActionBar().setTitle(R.string.app_name);
                // creates call to onPrepareOptionsMenu()
                mParent.invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Select the given index in the drawer adapter list
     * and set title
     *
     * @param position
     */
    void select(int position) {
        // Finds the item by its position key, then the fragment by that item's label id; the label
        // id also becomes the fragment tag as its decimal string and supplies the title text.
        DrawerItem item = mDrawerItems.get(position);
        int tag = item.label;
        Fragment fragment = mFragments.get(tag);

        // update the main content by replacing fragments
        FragmentManager fragmentManager = mParent.getFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(R.id.mainFragment, fragment, "" + tag);
        // commit only schedules the replacement, while the checked row and title below change at
        // once.
        tx.commit();

        // update selected item and title
        mDrawerListView.setItemChecked(position, true);
        mDrawerTitle = mParent.getString(tag);
        mParent.getActionBar().setTitle(mDrawerTitle);
    }

    /**
     * Sync the toggle state.
     */
    void sync() {
        // The toggle exists only after build, so calls made before build do nothing.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    /**
     * Pass any configuration change to the drawer toggle
     */
    void onConfigurationChanged(Configuration newConfig) {
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Copies values in SparseArray index order, which is ascending key order, into an array sized
     * to the element count; an empty SparseArray gives an empty array.
     */
    private DrawerItem[] asArray(SparseArray<DrawerItem> sparseArray) {
        List<DrawerItem> arrayList = new ArrayList<DrawerItem>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList.toArray(new DrawerItem[sparseArray.size()]);
    }
}
