package com.fenroza.aqlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple implementation for a view pager adapter, handling fragments.
 */
public class SimpleFragmentPagerAdapter extends PagerAdapter {

    private FragmentManager fragmentManager;
    private Class<?> []fragments;
    /**
     * Holds fragments created by getItem() before the pager adds them. instantiateItem() takes
     * them out so that the same instance is the one added.
     */
    private SparseArray<Fragment> cache;
    private String parentName;
    private Fragment primaryItem;

    /**
     * Constructor
     * @param activity The activity normally containing the view pager objects
     * @param fragments A list of fragment classes
     */
    public SimpleFragmentPagerAdapter(Activity activity, Class<?> []fragments) {

        this.fragments = fragments;
        this.parentName = activity.getClass().getName();
        this.fragmentManager = activity.getFragmentManager();
        this.cache = new SparseArray<Fragment>();
    }

    /**
     * Get a fragment at a certain position
     * @param position Position of fragment
     * @return Returns the fragment
     */
    public Fragment getItem(int position) {
        // The tag lookup comes first, so fragments restored by the FragmentManager after
        // recreation are reused rather than duplicated.
        Fragment f = fragmentManager.findFragmentByTag(makeFragmentName(position));
        if (f == null) {
            f = createFragmentInstance(position);
            cache.put(position, f);
        }
        return f;
    }

    /**
     * Get a fragment identified by a class
     * @param fragment Fragment class name to search for
     * @return Returns a fragment instance, null if not found
     */
    public Fragment getItem(Class<?> fragment) {

        // getItem(i) creates missing pages, so one search can instantiate every page. Only the
        // exact class matches, not subclasses.
        for (int i = 0; i < getCount(); ++i) {
            Fragment f = getItem(i);
            if (f.getClass() == fragment)
                return f;
        }
        return null;
    }

    private Fragment createFragmentInstance(int position) {
        Fragment f = null;
        try {
            // Fragment classes need an accessible no-argument constructor. On failure null is
            // returned, and instantiateItem then adds nothing.
            f = (Fragment)fragments[position].newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return f;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((Fragment)o).getView() == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = fragmentManager.findFragmentByTag(makeFragmentName(position));
        if (f == null) {
            f = cache.get(position);
            if (f != null) cache.remove(position);
            else f = createFragmentInstance(position);
            if (f != null) {
                fragmentManager.beginTransaction().add(container.getId(), f, makeFragmentName(position)).commit();
            }
        }
        // New or restored fragments stay hidden until setPrimaryItem selects them.
        if (f != primaryItem)
            setFragmentVisibility(f, false);    // hidden until it becomes the primary item

        return f;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment)object;
        if (f != primaryItem) {
            // On the first call primaryItem is null, which setFragmentVisibility ignores.
            setFragmentVisibility(primaryItem, false);
            setFragmentVisibility(f, true);
            primaryItem = f;
        }
    }

    private void setFragmentVisibility(Fragment f, boolean isVisibleToUser) {
        if (f != null) {
            f.setMenuVisibility(isVisibleToUser);
            // setUserVisibleHint is only called on API 15 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                setUserVisibleHint(f, isVisibleToUser);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
        if (f != null) {
            f.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Build a fragment tag from the position
     * @param position Position
     * @return Returns a name string from the position
     */
    private String makeFragmentName(long position) {
        // The tag must stay stable across recreation for the lookups to match, e.g.
        // "a.Main:com.fenroza.aqlib.SimpleFragmentPagerAdapter:2" for page 2.
        String tag = parentName + ":" + getClass().getName() + ":";
        return tag + position;
    }
}

// eof
