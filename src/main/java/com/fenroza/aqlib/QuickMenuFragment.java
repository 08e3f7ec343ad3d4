/*
 * A dialog with a two-column grid of four actions for one app: toggle favorite, disable or enable,
 * open app info, and open the store page. Grid positions map to actions, and onActivityCreated
 * adds the items in that same order, picking labels from the enabled and isFavorite flags. A
 * favorite change is written to FavoritesDatabase and then reported to the host activity, which
 * must implement Listener. The four values are saved in the instance state and restored after
 * recreation. Any tap dismisses the dialog.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

public class QuickMenuFragment extends DialogFragment {

    public interface Listener {
        /**
         * isFavorite is the state before the tap; the host uses it to choose between removing and
         * adding.
         */
        void onFavoritesChanged(boolean isFavorite, String packageName);
    }

    private String packageName, label;
    private boolean enabled, isFavorite;
    private GridView gridView;
    private Activity parent;
    private Listener listener;
    private QuickMenuAdapter adapter;

    /**
     * The framework recreates fragments through this no-argument constructor. The fields then stay
     * at their defaults until onActivityCreated restores them from the saved bundle.
     */
    public QuickMenuFragment() { }

    /**
     * The values are kept only in fields, not in fragment arguments, so they survive recreation
     * only through onSaveInstanceState.
     */
    public QuickMenuFragment(String label, String packageName,
                             boolean enabled, boolean isFavorite) {

        this.label = label;
        this.packageName = packageName;
        this.enabled = enabled;
        this.isFavorite = isFavorite;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // remember last parent
        parent = activity;

        // the parent gets informed about favorite changes
        try {
            // Fails at once with a readable message if the host activity does not implement
            // Listener.
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parent = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quickmenu_grid, container, false);
        gridView = (GridView)view.findViewById(R.id.gridview);
        // Two columns and four items give two rows.
        gridView.setNumColumns(2);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // make changes
                if (position == 0) {

                    // The flag is not flipped here, because the dialog is dismissed right after
                    // the change.
                    if (isFavorite) {

                        // remove from list
                        FavoritesDatabase db = new FavoritesDatabase(getActivity());
                        db.open(true);
                        db.removeApp(packageName);
                        db.close();

                    } else {

                        // add to list (if not already added)
                        FavoritesDatabase db = new FavoritesDatabase(getActivity());
                        db.open(true);
                        // Checking first keeps a package from being added twice.
                        boolean exists = db.queryApp(packageName);
                        if (!exists) {
                            db.addApp(packageName);
                        }
                        db.close();
                    }

                    // Reports the flag as it was before the change, for both the add and the
                    // remove branch.
                    listener.onFavoritesChanged(isFavorite, packageName);
                }
                else if (position == 1) {
                    ArrayList<String> packages = new ArrayList<>();
                    packages.add(packageName);
                    final Context context = getActivity().getApplicationContext();
                    // An enabled app is disabled and a disabled one is enabled, matching the Lock
                    // or Unlock label chosen for position 1.
                    Freezer.work(context, packages, enabled ? Freezer.ACTION_DISABLE
                            : Freezer.ACTION_ENABLE, Freezer.FLAG_QUARANTINEDRAWER,
                            new Freezer.Listener() {
                                @Override
                                public void OnWrongPassword() { }

                                @Override
                                public void OnFinished(boolean successful) {
                                    // The Freezer callback shows an error only on failure; success
                                    // needs no action here.
                                    if ((context != null) && (!successful)) {
                                        Freezer.handleErrorMessage(context, false);
                                    }
                                }
                            });
                }
                else if (position == 2) {
                    Tools.showApplicationInfo(getActivity().getApplicationContext(), packageName);
                }
                else if (position == 3) {
                    Tools.showGooglePlayPage(getActivity().getApplicationContext(), packageName);
                }

                // Every tap closes the dialog, including a tap on a position with no action.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restore persistent data
        if (savedInstanceState != null) {
            label = savedInstanceState.getString("label");
            packageName = savedInstanceState.getString("packageName");
            enabled = savedInstanceState.getBoolean("enabled");
            isFavorite = savedInstanceState.getBoolean("isFavorite");
        }

        adapter = new QuickMenuAdapter(getActivity());
        // The order of these adds must match the position checks in onItemClick: 0 favorite, 1
        // lock or unlock, 2 app info, 3 store page.
        if (isFavorite) {
            adapter.add(new QuickMenuItem(R.drawable.ic_action_star_10, R.string.remove_from_favorites));
        } else {
            adapter.add(new QuickMenuItem(R.drawable.ic_action_star_10, R.string.add_to_favorites));
        }
        if (enabled) {
            adapter.add(new QuickMenuItem(R.drawable.widget_off, R.string.buttonLock));
        } else {
            adapter.add(new QuickMenuItem(R.drawable.widget_on, R.string.buttonUnlock));
        }
        adapter.add(new QuickMenuItem(R.drawable.appinfo, R.string.appinfo));
        adapter.add(new QuickMenuItem(R.drawable.playstore, R.string.playstore));
        gridView.setAdapter(adapter);
        getDialog().setTitle(label);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save persistent data
        outState.putString("label", label);
        outState.putString("packageName", packageName);
        outState.putBoolean("enabled", enabled);
        outState.putBoolean("isFavorite", isFavorite);
    }

    private class QuickMenuItem {

        QuickMenuItem(int imageId, int labelId) {
            this.imageId = imageId;
            this.labelId = labelId;
        }

        int imageId;
        int labelId;
    }

    private class QuickMenuAdapter extends ArrayAdapter<QuickMenuItem> {

        private final LayoutInflater inflater;

        public QuickMenuAdapter(Context context) {
            // The layout id goes to the base class, but getView below inflates and fills each row
            // itself.
            super(context, R.layout.quickmenu_item);
            inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder holder;

            // Recycled rows keep their ViewHolder as a tag, so the child lookups run only once per
            // row view.
            if (null == convertView) {

                rowView = this.inflater.inflate(R.layout.quickmenu_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)rowView.findViewById(R.id.icon);
                holder.caption = (TextView)rowView.findViewById(R.id.caption);

                rowView.setTag(holder);

            } else {

                holder = (ViewHolder)rowView.getTag();
            }

            // fill data
            QuickMenuItem entry = getItem(index);
            // getResources and getString belong to the enclosing fragment, not to the adapter.
            holder.icon.setImageDrawable(getResources().getDrawable(entry.imageId));
            holder.caption.setText(getString(entry.labelId));

            return rowView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView caption;
        }
    }
}
