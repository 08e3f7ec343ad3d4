/*
 * Base fragment that loads a list of AppEntry through a loader supplied by the subclass and shows
 * it in a grid, sorted by label and filtered by a search action view. Every loaded entry sits in
 * the adapter's all list, and update() copies the matching ones into the visible rows; loader
 * results, package additions and removals, and searches all end in it. parent is set between
 * onAttach and onDetach, and the adapter is created in onCreate, so the loader callbacks and
 * package hooks rely on both existing. Refreshes can be deferred with setNeedRefresh and run later
 * by refreshIfNeeded.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A grid of apps loaded by the subclass's loader, with a search item that filters it. Sits in a
 * container, or shows as a dialog. A tap and a long tap are handed to the subclass.
 */
public abstract class AppListFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<List<AppEntry>> {

    /**
     * Item id of the search action that this fragment adds to the host's options menu.
     */
    private static final int MENU_SEARCH = Menu.FIRST + 100;

    /**
     * Host activity, non-null only between onAttach and onDetach; it serves as the adapter's
     * context, shows the progress spinner and supplies the PackageManager.
     */
    protected Activity parent;
    protected AppAdapter adapter;
    /**
     * Case-insensitive label order, so "apple" comes before "Banana", which a plain compareTo
     * would reverse because uppercase letters sort first.
     */
    private static final Comparator<AppEntry> BY_LABEL = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry lhs, AppEntry rhs) {
            return lhs.toString().compareToIgnoreCase(rhs.toString());
        }
    };

    /**
     * Set by setNeedRefresh and cleared when refresh runs.
     */
    private boolean needRefresh = false;
    private MenuItem searchItem;

    /**
     * Rows of AppEntry drawn with the layout quarantine_drawer_item: those of the whole list whose
     * label, or a word of it, starts with the search text.
     */
    protected class AppAdapter extends ArrayAdapter<AppEntry> {
        /**
         * Every loaded entry, unfiltered; the adapter's own rows hold only the current matches.
         */
        private final List<AppEntry> all = new ArrayList<>();
        /**
         * Lower-cased search text; the empty string matches every label.
         */
        private String query = "";

        AppAdapter(Context context) {
            super(context, R.layout.quarantine_drawer_item);
        }

        /** Shows the entries of the whole list that match the search, sorted by label. */
        void update() {
            // Change notifications are held off while clearing, adding and sorting, so the grid
            // redraws once at the end rather than after each step.
            setNotifyOnChange(false);
            clear();
            for (AppEntry entry : all) {
                String label = entry.toString().toLowerCase();
                // Matches a prefix of the whole label or of any word after a space: for "ma",
                // "Maps" and "Google Maps" match but "Gmail" does not.
                if (label.startsWith(query) || label.contains(" " + query))
                    add(entry);
            }
            sort(BY_LABEL);
            notifyDataSetChanged();
        }

        void search(String text) {
            // Null, which closeSearchView passes, clears the filter.
            query = text == null ? "" : text.toLowerCase();
            update();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Reuses a recycled row when the grid offers one; the icon, caption and status are set
            // on every bind, so nothing of the earlier entry stays in them.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.quarantine_drawer_item, viewGroup, false);
            AppEntry entry = getItem(position);
            ((ImageView) row.findViewById(R.id.appicon)).setImageBitmap(entry.getIcon(getContext()));
            ((TextView) row.findViewById(R.id.caption)).setText(entry.toString());
            ImageView status = (ImageView) row.findViewById(R.id.backgroundImage);
            // When the subclass asks for status, the image shows widget_on or widget_off by the
            // entry's enabled flag; otherwise it is removed from the layout.
            if (getNeedStatus()) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(entry.isEnabled() ? R.drawable.widget_on : R.drawable.widget_off);
            } else {
                status.setVisibility(View.GONE);
            }
            // Runs last, so a subclass can change what was just bound.
            onUpdateView(row, entry);
            return row;
        }
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public AppListFragment() {
    }

    /**
     * Id under which the LoaderManager keeps this list's loader; refresh restarts the same id.
     */
    protected abstract int getLoaderId();

    /**
     * Called from onCreateLoader and also by onPackageChanged, which runs the returned loader
     * directly when it is an AsyncTaskLoader.
     */
    protected abstract Loader<List<AppEntry>> getPackageLoader();

    /**
     * position counts rows of the filtered grid, not of the whole list.
     */
    protected abstract void onActionClick(int position, View view, AppEntry entry);

    protected abstract void onActionLongClick(int position, View view, AppEntry entry);

    /** True when the rows show the apps' enabled state. */
    protected abstract boolean getNeedStatus();

    /** Called for each row bound. */
    protected void onUpdateView(View view, AppEntry entry) {
    }

    /** Shows the host's action-bar tabs. */
    protected void updateNavigationMode() {
        // Switches only when the bar is not already in tab mode, so showFavorites runs once on
        // entering tabs rather than on every call.
        ActionBar actionBar = parent.getActionBar();
        if (actionBar != null && actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (parent instanceof QuarantineDrawer)
                ((QuarantineDrawer) parent).showFavorites();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so loader results and package hooks have an adapter to
        // fill; onAttach has already set parent by now.
        adapter = new AppAdapter(parent);
        // Without this, onCreateOptionsMenu is never called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quarantine_drawer_grid, container, false);
        GridView grid = (GridView) view.findViewById(R.id.gridview);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
                // The entry comes from the filtered adapter at the tapped position.
                onActionClick(position, row, adapter.getItem(position));
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View row, int position, long id) {
                onActionLongClick(position, row, adapter.getItem(position));
                // Returning true consumes the long tap, so no ordinary tap follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays visible until onLoadFinished hides it.
        parent.setProgressBarIndeterminateVisibility(true);
        // initLoader reuses an existing loader with this id, so a recreated fragment gets the
        // earlier data without loading again.
        getLoaderManager().initLoader(getLoaderId(), null, this);
        // Shown as a dialog, the fragment leaves the host's action bar alone.
        if (!getShowsDialog())
            updateNavigationMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchItem = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        // COLLAPSE_ACTION_VIEW lets the search box fold back into its icon, which closeSearchView
        // triggers.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The action bar's themed context styles the SearchView like the bar; without a bar the
        // host activity is used.
        SearchView searchView = new SearchView(parent.getActionBar() != null
                ? parent.getActionBar().getThemedContext() : parent);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling, since
                // filtering has already happened on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filters again on every keystroke.
                adapter.search(text);
                return true;
            }
        });
        searchItem.setActionView(searchView);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void closeSearchView() {
        // The null checks let this be called before the menu or the adapter exist.
        if (searchItem != null)
            searchItem.collapseActionView();
        if (adapter != null)
            adapter.search(null);
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
        return getPackageLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        // parent is checked because it becomes null once the fragment is detached.
        setData(data);
        if (parent != null)
            parent.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader<List<AppEntry>> loader) {
        // Null empties the whole list, so the grid keeps no entries from the released data.
        setData(null);
    }

    private void setData(List<AppEntry> data) {
        // Replaces rather than merges, so entries added earlier by onPackagesAdded are dropped as
        // well.
        adapter.all.clear();
        if (data != null)
            adapter.all.addAll(data);
        adapter.update();
    }

    /** Loads the list again. */
    public void refresh() {
        // Cleared before loading, so a setNeedRefresh that arrives during the load schedules
        // another refresh.
        needRefresh = false;
        if (parent != null)
            parent.setProgressBarIndeterminateVisibility(true);
        // Unlike initLoader, restartLoader drops the current load and starts a new one under the
        // same id.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    public void setNeedRefresh() {
        needRefresh = true;
    }

    public void refreshIfNeeded() {
        if (needRefresh)
            refresh();
    }

    /**
     * Brings the list up to date at once, then tells onPackageChanged(PackageManager, String).
     */
    @SuppressWarnings("unchecked")
    public void onPackageChanged(String packageName) {
        // Gets a new loader from the subclass rather than the one the LoaderManager holds; its
        // loadInBackground runs on the calling thread, and the result replaces the whole list
        // before the hook runs.
        Loader<List<AppEntry>> loader = getPackageLoader();
        // For any other loader type the reload is skipped and only the hook runs.
        if (loader instanceof AsyncTaskLoader)
            setData(((AsyncTaskLoader<List<AppEntry>>) loader).loadInBackground());
        // The hook receives the host's PackageManager, so a subclass can look up the changed
        // package.
        onPackageChanged(parent.getPackageManager(), packageName);
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void onPackageChanged(android.content.pm.PackageManager pm, String packageName) {
    }

    public void onPackagesAdded(List<String> packages) {
        for (String packageName : packages) {
            // A name already listed is skipped, so a package repeated in packages, or already
            // present, ends up with one entry.
            if (indexOf(packageName) < 0)
                adapter.all.add(new AppEntry(parent.getPackageManager(), packageName));
        }
        // A single update after all the additions, so the grid is filtered, sorted and redrawn
        // once.
        adapter.update();
    }

    public void onPackagesRemoved(List<String> packages) {
        for (String packageName : packages) {
            // indexOf finds only the first match, so one copy is removed per name; names not in
            // the list are ignored.
            int index = indexOf(packageName);
            if (index >= 0)
                adapter.all.remove(index);
        }
        adapter.update();
    }

    /**
     * Linear search by package name in the unfiltered list, returning -1 when the name is absent.
     */
    private int indexOf(String packageName) {
        for (int i = 0; i < adapter.all.size(); i++) {
            if (adapter.all.get(i).getPackageName().equals(packageName))
                return i;
        }
        return -1;
    }
}
