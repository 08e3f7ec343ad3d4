/*
 * Defines a card with a header titled with the no-root-access text and an inner title view that
 * shows the matching summary; the card library calls setupInnerViewElements to fill that inner
 * view.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Card for "no root access" which is shown
 * in the "no root" fragment
 */
class NoRootCard extends Card {

    public NoRootCard(Context context) {
        super(context, R.layout.no_root_card);
        // The header is inflated from its own inner layout, separate from the card body layout.
        CardHeader header = new NoRootCardHeader(getContext(), R.layout.no_root_card_inner_header);
        header.setTitle(mContext.getString(R.string.no_root_access));
        addCardHeader(header);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        TextView textView = (TextView) parent.findViewById(R.id.no_root_card_inner_title);
        textView.setText(R.string.no_root_access_summary);
    }
}
