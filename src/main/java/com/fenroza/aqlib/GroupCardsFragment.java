package com.fenroza.aqlib;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// show a list of our groups, one group takes up one card
public class GroupCardsFragment extends Fragment implements GroupCard.Listener
{
    private CardArrayAdapter mCardArrayAdapter;
    private CardListView mListView;
    /**
     * The adapter wraps this same list, and refresh changes it in place so the adapter sees the
     * new cards.
     */
    private ArrayList<Card> mCards = new ArrayList<Card>();

    public static GroupCardsFragment newInstance() 
    {
        return new GroupCardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) 
    {
		// inflate the main list view which will contain the list of cards
    	View view = inflater.inflate(R.layout.group_cards_fragment, container, false);
    	mListView = (CardListView)view.findViewById(R.id.group_card_list);
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	    	
        // create and set card array adapter
    	mCardArrayAdapter = new CardArrayAdapter(getActivity(), mCards);
        mCardArrayAdapter.setEnableUndo(true); 
        // mListView is only set in onCreateView, which must have run before this point.
        mListView.setAdapter(mCardArrayAdapter);
       
        // now add all groups as cards
        refresh();
    }

    // refresh groups fragment contents
    // database changed or other activity changed some apps in a group
    void refresh()
    {
        GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(false);
        List<GroupData> groups = db.getGroups();
		db.close();
		
        // Cards are rebuilt from the database on every refresh, never updated in place.
        mCards.clear(); 

		for (GroupData groupData:groups)
		{
        	mCards.add(new GroupCard(getActivity(), groupData, this));
		}
		
		// sort alphabetically
        Collections.sort(mCards, new Comparator<Card>() 
        {
			@Override
			public int compare(Card lhs, Card rhs) 
			{
				// Sorting is by group name, ignoring case.
				return lhs.toString().compareToIgnoreCase(rhs.toString());
			}
        	
        });
        
        // show result
        mCardArrayAdapter.notifyDataSetChanged();
        mCardArrayAdapter.setEnableUndo(true); 
    }

    // request to edit group
	@Override
	public void onEditGroup(GroupData groupData) 
	{
		// pop wizard activity to edit group name
		Intent i = new Intent(getActivity(), GroupWizardActivity.class);
		i.putExtra("id", groupData.Id);
		// The request is started on the activity, so the result arrives in the activity's
		// onActivityResult, not in this fragment. The two request codes tell the two edits apart.
		getActivity().startActivityForResult(i, Main.RETURN_FROM_EDIT_GROUP);
	}

    // request to edit group apps
	@Override
	public void onEditGroupApps(GroupData groupData) 
	{
		// pop activity to edit the apps of the group
		Intent i = new Intent(getActivity(), ManageGroupAppsActivity.class);
		i.putExtra("id", groupData.Id);
		getActivity().startActivityForResult(i, Main.RETURN_FROM_EDIT_GROUP_APPS);
	}
}
