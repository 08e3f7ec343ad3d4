/*
 * Displays cards in a CardListView through a CardArrayAdapter with undo enabled. onCreateView
 * finds the list, onActivityCreated builds the adapter over mCards and attaches it, and addCards
 * swaps the list contents, notifying the adapter only once it exists.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

/**
 * Shows a list of app cards: the enabled apps (type 1) or the quarantined ones (type 2).
 */
public class AppCardsFragment extends Fragment {
    private CardArrayAdapter mCardArrayAdapter;
    private CardListView mListView;

    /**
     * The adapter wraps this same list, so cards handed over before the view exists show up
     * once it does.
     */
    private ArrayList<Card> mCards = new ArrayList<Card>();

    /**
     * The type travels in the argument bundle under "type", which the framework keeps when it
     * recreates the fragment.
     */
    public static AppCardsFragment newInstance(int type) {
        AppCardsFragment f = new AppCardsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_cards_fragment, container, false);
        mListView = (CardListView) view.findViewById(R.id.app_card_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity as its context, so it is built once the activity exists; mListView
        // must already be set by onCreateView.
        mCardArrayAdapter = new CardArrayAdapter(getActivity(), mCards);
        mCardArrayAdapter.setEnableUndo(true);
        mListView.setAdapter(mCardArrayAdapter);
    }

    /**
     * Replaces the shown cards.
     */
    void addCards(ArrayList<AppCard> cards) {
        // Clears and refills the same list object instead of assigning a new one, so the adapter
        // keeps showing it; an empty argument leaves no cards.
        mCards.clear();
        mCards.addAll(cards);
        // Before onActivityCreated there is no adapter, and the cards simply wait in mCards until
        // it is built.
        if (mCardArrayAdapter != null)
            mCardArrayAdapter.notifyDataSetChanged();
    }
}
