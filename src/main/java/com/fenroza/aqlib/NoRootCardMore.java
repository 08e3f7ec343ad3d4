/*
 * Defines a second card for the no-root screen with a help thumbnail, a title and a clickable text
 * button that opens a forum web page through a VIEW intent. The button is wired in
 * setupInnerViewElements, when the card library fills the inner view.
 */
package com.fenroza.aqlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

/**
 * Another card for the "no root" fragment
 * with a button to the XDA forum!
 */
class NoRootCardMore extends Card {

    public NoRootCardMore(Context context) {
        super(context, R.layout.no_root_card_more);

        CardThumbnail cardThumbnail = new CardThumbnail(mContext);
        cardThumbnail.setDrawableResource(R.drawable.ic_action_help);
        addCardThumbnail(cardThumbnail);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // set the title
        TextView textView = (TextView) parent.findViewById(R.id.no_root_card_more_inner_title);
        textView.setText(R.string.xda_developers);

        // setup button
        TextView button = (TextView) parent.findViewById(R.id.no_root_card_more_inner_button);
        button.setText(R.string.visit);
        button.setClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://forum.xda-developers.com");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // Needed because mContext may not be an Activity, and starting an activity from a
                // non-activity context requires a new task.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no installed app can handle the web address, ActivityNotFoundException is
                // swallowed and the click has no effect.
                try {
                    mContext.startActivity(it);
                } catch (ActivityNotFoundException ex) {
                    // fail silently :)
                }
            }
        });

    }
}
