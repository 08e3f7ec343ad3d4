/*
 * Stand-in for the card library (cardslib), which no registry here serves: the view that draws
 * a card (header with title and overflow menu, thumbnail, inner layout, background, click) and
 * turns a horizontal swipe on a swipeable card into its onSwipe.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public class CardView extends LinearLayout {

    /** Takes over a swipe, as CardArrayAdapter does for its rows. */
    public interface OnSwipeCallback {
        void onSwiped(CardView view);
    }

    private Card mCard;
    private OnSwipeCallback mSwipeCallback;
    private float mDownX, mDownY;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setSwipeCallback(OnSwipeCallback callback) {
        mSwipeCallback = callback;
    }

    public void setCard(final Card card) {
        mCard = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        final CardHeader header = card.getCardHeader();
        if (header != null) {
            LinearLayout headerRow = new LinearLayout(getContext());
            FrameLayout headerFrame = new FrameLayout(getContext());
            headerRow.addView(headerFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            View headerView = header.getInnerLayout() != 0
                    ? inflater.inflate(header.getInnerLayout(), headerFrame, true) : null;
            header.setupInnerViewElements(headerFrame, headerView);
            if (header.getPopupMenu() != 0) {
                final ImageButton overflow = new ImageButton(getContext());
                overflow.setImageResource(android.R.drawable.ic_menu_more);
                overflow.setContentDescription("overflow");
                overflow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getContext(), overflow);
                        popup.inflate(header.getPopupMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (header.getPopupMenuListener() != null)
                                    header.getPopupMenuListener().onMenuItemClick(card, item);
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
                headerRow.addView(overflow);
            }
            addView(headerRow);
        }

        LinearLayout body = new LinearLayout(getContext());
        if (card.getCardThumbnail() != null) {
            ImageView thumbnail = new ImageView(getContext());
            card.getCardThumbnail().showIn(thumbnail);
            body.addView(thumbnail);
        }
        FrameLayout innerFrame = new FrameLayout(getContext());
        body.addView(innerFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        View innerView = card.getInnerLayout() != 0
                ? inflater.inflate(card.getInnerLayout(), innerFrame, true) : null;
        card.setupInnerViewElements(innerFrame, innerView);
        addView(body);

        if (card.getBackgroundResourceId() != 0)
            setBackgroundResource(card.getBackgroundResourceId());
        if (card.isClickable()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    card.onClickCard(v);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (mCard == null || !mCard.isSwipeable())
            return handled;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = Math.abs(event.getX() - mDownX);
            float dy = Math.abs(event.getY() - mDownY);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // A swipe counts only on release, once the sideways move beats the vertical one and
            // passes both the touch slop and a third of the width, and the card then goes at once
            // with no slide, unlike the library, which animates it away.
            if (dx > dy && dx > Math.max(slop, getWidth() / 3))
                swiped();
        }
        return true;
    }

    private void swiped() {
        if (mSwipeCallback != null) {
            mSwipeCallback.onSwiped(this);
        } else {
            setVisibility(GONE);
            mCard.onSwipeCard();
        }
    }
}
