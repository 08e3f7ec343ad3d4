package com.fenroza.aqlib;

import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.Map;

// fragment used to create and edit groups
public class GroupEditFragment extends Fragment implements GroupEditNameCard.Listener
{
	public interface Listener
	{
		void onFinished(long groupId);
	}
	
	private Listener mListener;
	
	// current theme
	private AppEntry mTheme;
	private AppEntry mIcon;

	private CardView mGroupNameCard;
	private CardView mGroupThemeCard;
	private CardView mGroupIconCard;
	
	// group id we are editing   0: create new group, 1: edit existing group with id 1, etc.
	private long mGroupId;

	// name given by setName
	private String mGroupName = "";

	// constructor
	public GroupEditFragment() 
	{
	}

	// either create or load an existing group
	public static GroupEditFragment newInstance(Listener listener) 
	{
		GroupEditFragment f = new GroupEditFragment();
		// The listener is kept only in this field, not in the arguments bundle, so a fragment
		// recreated by the system gets it again through setListener.
		f.mListener = listener;
		return f;
	}

	void setListener(Listener listener)
	{
		mListener = listener;
	}
	
    // called when fragment is created to inflate view
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// inflate our main view for this fragment
		View v = inflater.inflate(R.layout.group_name, container, false);
		
		// find the name, theme and icon cards
		mGroupNameCard = (CardView)v.findViewById(R.id.edit_group_name_card);
		mGroupThemeCard = (CardView)v.findViewById(R.id.edit_group_theme_card);
		mGroupIconCard = (CardView)v.findViewById(R.id.edit_group_icon_card);

		return v;
    }
	    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
    	
		// The saved theme and icon are restored before the cards are created, so the cards start
		// with the user's earlier choice.
		if (savedInstanceState != null)
		{
			mTheme = savedInstanceState.getParcelable("theme");
			mIcon = savedInstanceState.getParcelable("icon");
		}
		
        // name card
		mGroupNameCard.setCard(new GroupEditNameCard(getActivity(), this));
    	
	    // theme card including click handler for theme selection
	    mGroupThemeCard.setCard(new GroupEditThemeCard(getActivity(), mTheme, mSelectThemeClickListener));
	
    	// icon card including click handler for icon selection
	    mGroupIconCard.setCard(new GroupEditIconCard(getActivity(), mIcon, mSelectIconClickListener));
	
	    // apply group settings initially
	    applyGroup();
	}
	
	// called when this fragment's state is saved
	// to save our current theme and icon settings
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
        outState.putParcelable("theme", mTheme);
        outState.putParcelable("icon", mIcon);
    }

    // older form: edit the group with this name, or a new one for an empty name
    public void setName(Context context, String name)
    {
        mGroupName = name;
        GroupsDatabase db = new GroupsDatabase(context);
        db.open(false);
        mGroupId = Math.max(0, db.getGroupId(name));
        db.close();
    }

    public boolean hasNameChanged()
    {
        return !((GroupEditNameCard)mGroupNameCard.getCard()).getGroupName().equals(mGroupName);
    }

    // set group id
    public void setGroupId(long groupId) 
    { 
    	mGroupId = groupId; 
    }
    
  	// apply group name from current parameters
    // if group id is valid (mGroupId > 0), we start out with a group name and 
    // load the group's theme and icon. otherwise we start out with the default theme
    // and icon
    private void applyGroup()
    {
    	// mGroupId 0 means a new group. setGroupId must be called before onActivityCreated,
    	// because applyGroup runs there. A theme restored after recreation is kept; only without
    	// one does the stored or default theme apply.
    	if (mGroupId > 0)
    	{
	        // get group name and theme from database
	        GroupsDatabase db = new GroupsDatabase(getActivity());
	        db.open(false);
			GroupData groupData = db.getGroup(mGroupId);
	        GroupTheme groupTheme = db.getTheme(mGroupId);
	        db.close();
	        
	        // set name card
			GroupEditNameCard card = (GroupEditNameCard)mGroupNameCard.getCard();
	        // This assumes getGroup finds the id. Otherwise groupData is null here.
	        card.setGroupName(groupData.Name);
	        
	        // set theme card 
	        if (groupTheme != null && mTheme == null)
	        {
	        	// create AppEntry from package name
	        	mTheme = groupTheme.getTheme(getActivity());
	    	    mIcon = groupTheme.getIcon(getActivity());
	    	    
	    	    ((GroupEditThemeCard)mGroupThemeCard.getCard()).setTheme(mTheme);
	    	    ((GroupEditIconCard)mGroupIconCard.getCard()).setIcon(mIcon);
	        }
    	}
    	else
    	{
            // get default theme
            Context context = getActivity();
	        IconPackManager iconPackManager = new IconPackManager(context);
	    	String theme = iconPackManager.getDefaultTheme();

	    	// if available, select it
	    	if (mTheme == null && theme != null && !theme.equals(context.getPackageName()))
	    	{
	    		// default icon
	    		final String defaultCandidate = "com.android.browser"; 
	    		
	    		// load app info for theme
	    		mTheme = new AppEntry(context.getPackageManager(), theme);
	    		
	    		// load icon by using the default theme
	    		// A new group's icon preset is the default theme's icon for the browser package.
	    		mIcon = IconPackManager.getIconFromDefaultTheme(context, defaultCandidate);
	    		
	    	    // update theme and icon cards
	            ((GroupEditThemeCard)mGroupThemeCard.getCard()).setTheme(mTheme);
	        	((GroupEditIconCard)mGroupIconCard.getCard()).setIcon(mIcon);
	    	}
    	}
    }
    
    // called by outside classes to store the group we are currently editing
	public long save()
    {
    	// call group name card to retrieve group name 
		GroupEditNameCard card = (GroupEditNameCard)mGroupNameCard.getCard();
    	String groupName = card.getGroupName();

    	return saveGroup(groupName);
    }
    
    // called to do real group saving parameters
	// this includes persisting incoming group id and group name 
    private long saveGroup(String groupName)
    {
       // build group data
        GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(true);
        
        // create or update group
        mGroupId = db.updateGroup(mGroupId, groupName);

        // if a theme was set, we need to save it to the database
        if (mTheme != null && mIcon != null)
        {
        	db.updateTheme(mGroupId, GroupTheme.create(mGroupId, mTheme, mIcon));
        }

        // no longer need the database
        db.close();
              
        // save icon when we have one
        if (mIcon != null && mIcon.isValid())
        {
        	// The icon file is named after the group id, so it can only be written after
        	// updateGroup has returned the id.
        	mIcon.saveIcon(getActivity(), GroupData.getFilename(getActivity(), mGroupId));
        }
        else
        {
        	// otherwise remove icon
        	GroupData.removeIcon(getActivity(), mGroupId);
        }

		// update widgets
		updateWidgets();
               
        return mGroupId;
    }

    // request all widgets to refresh themselves
    void updateWidgets()
    {
        // get shared preferences by context which will create the shared file if needed
        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.fenroza.appquarantine.widgets", Context.MODE_PRIVATE);
        
        // try to read entries
        Map<String, String> m = (Map<String, String>)prefs.getAll();
        
        // if we have any entries, we loop through them
        if (m != null && m.size() > 0)
        {
            // get widget manager
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            
            for (String key:m.keySet())
            {
            	// get the entry
            	String entries = m.get(key);

            	// entries may start with "<groupId>"
            	long groupId = 0;
            	// For example, "<12>..." gives group 12 and "<>..." gives 0, while a value without
            	// "<" also stays 0. A value starting with "<" must contain ">" or substring
            	// throws.
            	if (entries.startsWith("<"))
            	{
            		int endPos = entries.indexOf(">");
            		String group = entries.substring(1, endPos);
            		if (group.length() > 0)
            		{
            			groupId = Long.valueOf(group);
            		}
            	}
            	
            	// if this entry is referring to our group id, we will update it
            	if (mGroupId == groupId)
            	{
                	// we have our key as a string which is really the id
            		int widgetId = Integer.valueOf(key);

                	// dispatch update with all the data
            		WidgetSmallProvider.updateWidget(appWidgetManager, widgetId, context);
            	}
            }
        }    	
    }
    
    // the group creation/edit process is valid only if name entered is valid
    public boolean isValid()
    {
		GroupEditNameCard card = (GroupEditNameCard)mGroupNameCard.getCard();
    	return card.isValid();
    }

    // called when theme edit control is clicked
    View.OnClickListener mSelectThemeClickListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			// pop icon pack selector dialog to select icon pack
	        ThemeDialogFragment f = new ThemeDialogFragment();
	        f.setListener(mSelectThemeResultListener);
	        f.show(getFragmentManager(), "dialogSelectTheme");
		}
	};
	
    // called when icon edit control is clicked
    View.OnClickListener mSelectIconClickListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			// this does not work when the "no theme" icon pack is selected
			if (mTheme != null && !mTheme.getPackageName().equals(getActivity().getPackageName()))
			{
				// pop icon selector dialog to select icon for a given theme
		        IconDialogFragment f = new IconDialogFragment();
		        f.setListener(mSelectIconResultListener);
		        f.setTheme(mTheme);
		        f.show(getFragmentManager(), "dialogSelectIcon");
			}
		}
	};
	
	// data coming back from icon dialog
    IconDialogFragment.Listener mSelectIconResultListener = new IconDialogFragment.Listener() 	
	{
		@Override
		public void onIconSelected(AppEntry entry) 
		{
			// store selected icon
			mIcon = entry;
			
			// show it on our icon card
		    ((GroupEditIconCard)mGroupIconCard.getCard()).setIcon(entry);			
		}
	};
	
	// data coming back from theme selector dialog
	ThemeDialogFragment.Listener mSelectThemeResultListener = new ThemeDialogFragment.Listener() 	
	{
		@Override
		public void onThemeSelected(AppEntry entry) 
		{
			// store selected theme
			mTheme = entry;
			
			// show it
		    ((GroupEditThemeCard)mGroupThemeCard.getCard()).setTheme(entry);
		    
		    // in case no theme was selected, we need to set and show the default icon
		    if (mTheme.getPackageName().equals(getActivity().getPackageName()))
		    {
				mIcon = new AppEntry(
					getActivity().getPackageManager(), 
					getActivity().getPackageName(), 
					getString(R.string.theme_default), 
					null, 
					R.drawable.folder);
				((GroupEditIconCard)mGroupIconCard.getCard()).setIcon(mIcon);		    
		    }
		}
	};
	
	// notification that group name has changed
	@Override
	public void onGroupNameChanged() 
	{
		// refresh menu
		getActivity().invalidateOptionsMenu();
	}

	// if we are the initial wizard, we use this callback to save the group 
	@Override
	public void onGroupEditFinished(String groupName) 
	{
		// The wizard path saves with the name handed over by the card, not the one read in save().
		long groupId = saveGroup(groupName);
		// mListener must have been set through newInstance or setListener, or this throws.
		mListener.onFinished(groupId);
	}
}
