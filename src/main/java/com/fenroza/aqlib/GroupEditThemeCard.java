/*
 * Shows the chosen theme app as an icon and a label inside a clickable card. Clicks on the card,
 * the image, the label and the select button all go to one View.OnClickListener. The theme passed
 * at construction is applied only once setupInnerViewElements has bound the inner views. Later
 * setTheme calls update those same views, so setTheme needs that binding to have happened first.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

class GroupEditThemeCard extends Card {

    private View.OnClickListener mListener;

    private ImageView mImageSelectTheme;
    private TextView mTextSelectTheme;

    private AppEntry mTheme;

    public GroupEditThemeCard(Context context, AppEntry theme, View.OnClickListener listener) {
        super(context, R.layout.group_edit_theme_card);

        mListener = listener;

        mTheme = theme;

        setClickable(true);

        setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // Adapts the card-level click to the plain listener by passing on only the clicked
                // view.
                mListener.onClick(view);
            }
        });

        // add header
        CardHeader header = new GroupCardHeader(getContext(),
                R.layout.group_card_inner_header);
        header.setTitle(context.getString(R.string.select_theme));
        addCardHeader(header);

        setBackgroundResourceId(R.drawable.card_selector_color);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mImageSelectTheme = (ImageView) parent.findViewById(R.id.imageSelectTheme);
        mImageSelectTheme.setOnClickListener(mListener);

        mTextSelectTheme = (TextView) parent.findViewById(R.id.textSelectTheme);
        mTextSelectTheme.setOnClickListener(mListener);

        // set icon
        if (mTheme != null) {
            setTheme(mTheme);
        }

        View v = parent.findViewById(R.id.imageSelectThemeButton);
        v.setOnClickListener(mListener);
    }

    public void setTheme(AppEntry entry) {
        Drawable icon = entry.getIconAsDrawable(mContext);
        // When the chosen entry is this app's own package, a fixed halt drawable replaces the
        // package icon.
        if (entry.getPackageName().equals(mContext.getPackageName())) {
            icon = mContext.getResources().getDrawable(R.drawable.ic_action_halt);
        }
        // Without an icon, neither the image nor the label changes, so the card keeps showing the
        // previous theme.
        if (icon != null) {
            mImageSelectTheme.setImageDrawable(icon);
            mTextSelectTheme.setText(entry.toString());
        }
    }
}
