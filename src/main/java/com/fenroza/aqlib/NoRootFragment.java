/*
 * Hosts the screen that explains why root access is needed. onCreateView inflates the layout and
 * keeps its two CardView slots. onActivityCreated then fills them with a NoRootCard and a
 * NoRootCardMore, built with the host activity as context. The order matters because the card
 * views are set only once onCreateView has run.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

/**
 * Shows a description about the need of root access.
 */
public class NoRootFragment extends Fragment {

    private CardView mNoRootCard;
    private CardView mNoRootCardMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_root_fragment, container, false);
        mNoRootCard = (CardView) view.findViewById(R.id.no_root_card);
        mNoRootCardMore = (CardView) view.findViewById(R.id.no_root_card_more);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // two pretty simple cards...
        mNoRootCard.setCard(new NoRootCard(getActivity()));
        mNoRootCardMore.setCard(new NoRootCardMore(getActivity()));
    }
}
