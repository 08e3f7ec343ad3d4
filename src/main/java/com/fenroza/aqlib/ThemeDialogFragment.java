/*
 * Shows a list of installed icon themes and reports the one the user picks. onCreateView builds
 * the view, then onActivityCreated attaches the adapter and starts a load through the
 * LoaderManager. ThemeLoader runs in the background, and onLoadFinished sorts the results, puts a
 * default entry on top and fills the adapter. Tapping an entry passes it to the Listener, if one
 * was set, and dismisses the dialog. Cancel also dismisses it or, when the fragment is not shown
 * as a dialog, finishes the host activity.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fenroza.appquarantine.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemeDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<List<AppEntry>> {

    /**
     * Receives the chosen entry, including the default entry that onLoadFinished builds for the
     * first row.
     */
    public interface Listener {
        void onThemeSelected(AppEntry theme);
    }

    private ThemeListAdapter mAdapter;
    private ListView mListThemes;
    private Listener mListener;
    /**
     * Host activity, held from onAttach until onDetach; the loader callbacks use it to show and
     * hide the title-bar progress indicator.
     */
    private Activity parent;

    public void setListener(Listener listener) {
        mListener = listener;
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
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so mListThemes already exists here. The title goes on the
        // dialog when the fragment is shown as one, and on the host activity otherwise.
        super.onActivityCreated(savedInstanceState);

        // set title
        if (getDialog() != null) {
            getDialog().setTitle(R.string.select_theme);
        } else if (getActivity() != null) {
            getActivity().setTitle(R.string.select_theme);
        }

        // setup adapter
        mAdapter = new ThemeListAdapter(getActivity());
        mListThemes.setAdapter(mAdapter);

        mListThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The position indexes the adapter directly, so row 0 is the default entry added
                // in onLoadFinished.
                AppEntry entry = mAdapter.getItem(position);
                if (mListener != null) {
                    mListener.onThemeSelected(entry);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.themes_list, container, false);

        mListThemes = (ListView) view.findViewById(R.id.listThemes);

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    public void refresh() {
        // restartLoader drops any earlier load with id 101 and starts a fresh one, so each call
        // rescans the installed themes.
        getLoaderManager().restartLoader(101, null, this);
    }

    public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
        // parent is set in onAttach, and the load is only started from onActivityCreated, after
        // attachment.
        parent.setProgressBarIndeterminateVisibility(true);
        return new ThemeLoader(parent);
    }

    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        // sort
        Collections.sort(data, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                // Sorts by display text ignoring case, so "alpha" comes before "Beta". The default
                // entry is added after sorting, so it always stays first.
                return lhs.toString().compareToIgnoreCase(rhs.toString());
            }
        });

        // add default theme
        data.add(0, new AppEntry(
                getActivity().getPackageManager(),
                getActivity().getPackageName(),
                getString(R.string.theme_default),
                null,
                R.drawable.ic_action_halt));

        // Clearing first makes a refresh replace the rows instead of appending to them.
        mAdapter.clear();
        mAdapter.addAll(data);
        // parent is null if the fragment detached while the load was running.
        if (parent != null) {
            parent.setProgressBarIndeterminateVisibility(false);
        }
    }

    public void onLoaderReset(Loader<List<AppEntry>> loader) {
    }
}
