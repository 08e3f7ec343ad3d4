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

// card to select the group icon
class GroupEditIconCard extends Card
{
    private ImageView mImageSelectIcon;
    private TextView mTextSelectIcon;

    private AppEntry mIcon;
    private View.OnClickListener mListener;
    
    public GroupEditIconCard(Context context, AppEntry icon, View.OnClickListener listener)
    {
        super(context, R.layout.group_edit_icon_card);
        
        mListener = listener;
        mIcon = icon;
        
    	// this card supports clicking
        setClickable(true);
		
		// respond when card was clicked
        setOnClickListener(new Card.OnCardClickListener() 
		{
			@Override
			public void onClick(Card card, View view) 
			{
				// All clicks funnel into the one listener passed in, which must not be null.
				mListener.onClick(view);
			}
		});

        // create inner header for icon
        CardHeader header = new GroupCardHeader(getContext(), R.layout.group_card_inner_header);
    	header.setTitle(context.getString(R.string.select_icon));
        addCardHeader(header);

        // card background selector
        setBackgroundResourceId(R.drawable.card_selector_color);
    }
    
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) 
    {
        // icon image view
        mImageSelectIcon = (ImageView)parent.findViewById(R.id.imageSelectIcon);
        
        // send click on image view to click handler
        mImageSelectIcon.setOnClickListener(mListener);

        mTextSelectIcon = (TextView)parent.findViewById(R.id.textSelectIcon);
        
        // also forward clicks on the text to the click handler
        mTextSelectIcon.setOnClickListener(mListener);

        // set initial icon if available
        if (mIcon != null) setIcon(mIcon);
        
        // in case user clicked on image button, we forward click there as well
        parent.findViewById(R.id.imageSelectIconButton).setOnClickListener(mListener);
    }
    
    // set icon data to select icon
    public void setIcon(AppEntry entry)
    {
        Drawable icon = entry.getIconAsDrawable(mContext);
        // If the entry has no drawable, the previous image is kept and only the text changes.
        if (icon != null)
        {
            mImageSelectIcon.setImageDrawable(icon);
        }
        mTextSelectIcon.setText(entry.toString());    	
    }    
}
