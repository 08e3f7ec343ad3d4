package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// a card for a group of apps
// it also contains all the logic about the group card
public class GroupCard extends Card
{
    // data
    private GroupData mGroupData;
    private PackageManager mPm;

    // package manager, icon manager and theme
    private IconPackManager mIconPackManager;
    private String mTheme;

    // themed icons
    private List<AppEntry> mIcons;

    // theme used for this group
    private GroupTheme mGroupTheme;

    // inner view
    private View mInnerView;
    private TableLayout mSubListView;

    // callback interface to indicate a request to edit group and group apps 
    public interface Listener 
    {
        void onEditGroup(GroupData groupData);  
        void onEditGroupApps(GroupData groupData);
    }
    
    // callback interface for edit requests from the header popup menu
    private Listener mListener;
    
    public GroupCard(Context context, GroupData groupData, Listener listener) 
    {
        super(context, R.layout.group_card);
        
        // The listener is called without a null check from the edit menu items, so it must not be
        // null.
        mListener = listener;
        mGroupData = groupData;

        // get package manager and icon manager
        mPm = mContext.getPackageManager();
        mIconPackManager = new IconPackManager(mContext);
        mTheme = mIconPackManager.getDefaultTheme();

        // because we keep all our cards in a list view and the list view needs to keep track
        // of the cards in its adapter, it needs to have a unique id
        // we are using the group id here
        setId("" + mGroupData.Id);

        // create the groups inner header
        CardHeader header = new GroupCardHeader(getContext(), R.layout.group_card_inner_header);
    	header.setTitle(mGroupData.Name);
        header.setPopupMenu(R.menu.group_card, new CardHeader.OnClickCardHeaderPopupMenuListener()
        {
			@Override
			public void onMenuItemClick(BaseCard card, MenuItem item) 
			{
                if (item.getItemId() == R.id.editGroup)
                {
                	mListener.onEditGroup(mGroupData);
                }
                else if (item.getItemId() == R.id.editGroupApps)
                {
                	mListener.onEditGroupApps(mGroupData);
                }
                else if (item.getItemId() == R.id.enableAll)
                {
                	toggleAll(Freezer.ACTION_ENABLE);
                	// Every status icon is drawn as enabled to match the requested action, instead
                	// of reading each app's own state.
                	refresh(true, true);
                }
                else if (item.getItemId() == R.id.disableAll)
                {
                	toggleAll(Freezer.ACTION_DISABLE);
                	refresh(true, false);
                }
			}
        });
    	addCardHeader(header);

    	// this card supports drag to remove
		setSwipeable(true);

		// remove from database when card was swiped
    	setOnSwipeListener(new Card.OnSwipeListener() 
        {
			@Override
			public void onSwipe(Card card) 
			{
		        // remove all members
				GroupsDatabase db = new GroupsDatabase(mContext);
				db.open(true);
				// The group's apps are read before they are deleted so the undo listener can add
				// them back; this must stay ahead of removeApps.
				mGroupData.Packages = db.getApps(mGroupData.Id);
				db.removeApps(mGroupData.Id);
	            db.removeTheme(mGroupData.Id);
		        db.removeGroup(mGroupData.Name);			
		        db.close();
			}        	
        });
    	
        // restore group in database when swipe was undone
        setOnUndoSwipeListListener(new Card.OnUndoSwipeListListener() 
        {
			@Override
			public void onUndoSwipe(Card card) 
			{
				GroupsDatabase db = new GroupsDatabase(mContext);
				db.open(true);
				// Undo creates the group anew, and the id returned by addGroup is the one the
				// following addApp and addTheme calls use.
				mGroupData.Id = db.addGroup(mGroupData.Name);
				for (String pn:mGroupData.Packages) db.addApp(mGroupData.Id, pn);
				// mGroupTheme is the theme loaded by the last refresh, so undo restores whatever
				// theme the card last showed; a group without a theme gets none.
				if (mGroupTheme != null) db.addTheme(mGroupData.Id, mGroupTheme);
				db.close();
			}
		});
        
        // card background selector
        setBackgroundResourceId(R.drawable.card_selector_color);
    }
    
    // final setup for the inner view of this card
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) 
    {
    	mInnerView = view;
		// The first draw shows each app's real enabled state.
		refresh(false, false);
    }
    
    // refresh group card contents
    // if overrideEnabled is true, all apps are shown with the status valueEnabled
    void refresh(boolean overrideEnabled, boolean valueEnabled)
    {
    	// sub list view
    	// we do apps in columns to keep them compact 
    	mSubListView = (TableLayout)mInnerView.findViewById(R.id.group_sub_card_list);
    	// refresh runs again after every enable or disable, so the old rows are dropped first to
    	// avoid showing apps twice.
    	mSubListView.removeAllViews(); // clear out everything
    	
    	int colCount = 0;
    	int maxColCount = mContext.getResources().getInteger(R.integer.groupcard_app_columns);
    	TableRow row = new TableRow(mContext);
    	// One row is always added, so a group with no apps shows a single empty row.
    	mSubListView.addView(row);

    	// get package manager, layout inflater and load associated apps
    	LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	PackageManager packageManager = mContext.getPackageManager();
    	GroupsDatabase db = new GroupsDatabase(mContext);
        db.open(false);
        mGroupData.Packages = db.getApps(mGroupData.Id);
        
        // load theme
        mGroupTheme = db.getTheme(mGroupData.Id);
       
        // close database
        db.close();

		// sort apps by name
		Collections.sort(mGroupData.Packages, new Comparator<String>() 
		{
		    @Override
		    public int compare(String lhs, String rhs) 
		    {
		    	String lhsLabel = lhs;
		    	String rhsLabel = rhs;
		    	
		    	try
		    	{
					// A package that cannot be found sorts by its package name. Each side is
					// looked up on its own, so a package always sorts by the same name.
					lhsLabel = mPm.getApplicationInfo(lhs, 0).loadLabel(mPm).toString();
		    	}
		    	catch (PackageManager.NameNotFoundException e)
		    	{
		    	}
		    	try
		    	{
		    		rhsLabel = mPm.getApplicationInfo(rhs, 0).loadLabel(mPm).toString();
		    	}
		    	catch (PackageManager.NameNotFoundException e)
		    	{
		    	}
		    	return lhsLabel.compareToIgnoreCase(rhsLabel);
		    }
		});
	
		// populate themable apps if theme was found
		if (mTheme != null && !mTheme.isEmpty())
		{
			// Without a default theme, mIcons keeps its earlier value, which is null on the first
			// refresh.
			mIconPackManager.setFilterPackageNames(mGroupData.Packages);
	    	mIcons = mIconPackManager.openIconPack(mTheme);		
		}
			
		// loop through all entries...
        for (String packageName:mGroupData.Packages)
        {
        	// create app entry
        	AppEntry entry = AppEntry.createThemedEntry(packageManager, mIcons, packageName);
			
			// load icon
			Drawable icon = entry.getIconAsDrawable(mContext);
	
			// if we did not find an icon, we need to provide a default one
			if (icon == null)
			{
				icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
			}

			// create view from group_card_app_item.xml
			View v = layoutInflater.inflate(R.layout.group_card_app_item, row, false);
	
			// use it to display icon
	        ((ImageView)v.findViewById(R.id.icon)).setImageDrawable(icon);        

	        // is app enabled and set status icon
	        ImageView status = (ImageView)v.findViewById(R.id.status);
	        boolean enabled = overrideEnabled ? valueEnabled : entry.isEnabled();
	        status.setImageResource(enabled ? R.drawable.widget_on : R.drawable.widget_off);        
	
	        // add row
	        row.addView(v);
	        
	        // check if we need to add a new row for columns
	        colCount++;
        	// Apps fill rows left to right. With 4 columns, 9 apps give rows of 4, 4 and 1. With 8
        	// apps, a trailing empty row is also added.
        	if (colCount >= maxColCount)
        	{
		    	colCount = 0;
        		row = new TableRow(mContext);
        		mSubListView.addView(row);
        	}    			
        }
    }
    
    // return string representation of card ( just the name )
    @Override
    public String toString()
    {
    	// GroupCardsFragment sorts cards by this value, so it has to stay the group name.
    	return mGroupData.Name;
    }
    
 	// enable or disable all apps
    void toggleAll(int action)
    {
		// skip the password check
    	int flags = Freezer.FLAG_SKIPPASSWORD;

	    // do work 
	    Freezer.work(mContext, mGroupData.Packages, action, flags, new Freezer.Listener()
	    {
			// The packages acted on are the ones loaded by the last refresh or swipe.
			@Override
			public void OnFinished(boolean successful) 
			{
				// nothing to do once freezing is done
			}

			// never get a wrong password call back
			@Override
			public void OnWrongPassword() {}	    		    	
	    });
    }
}
