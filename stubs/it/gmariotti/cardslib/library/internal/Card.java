/*
 * Stand-in for the card library (cardslib), which no registry here serves: a card with an
 * optional header, thumbnail and inner layout, swipe, undo and click callbacks. CardView draws it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class Card extends BaseCard {

    public interface OnSwipeListener {
        void onSwipe(Card card);
    }

    public interface OnUndoSwipeListListener {
        void onUndoSwipe(Card card);
    }

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    private final int mInnerLayout;
    private CardHeader mCardHeader;
    private CardThumbnail mCardThumbnail;
    private boolean mSwipeable;
    private boolean mClickable;
    private int mBackgroundResourceId;
    private OnSwipeListener mOnSwipeListener;
    private OnUndoSwipeListListener mOnUndoSwipeListListener;
    private OnCardClickListener mOnClickListener;

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        super(context);
        mInnerLayout = innerLayout;
    }

    /** Called once the inner layout is inflated into parent; subclasses fill it. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardThumbnail(CardThumbnail thumbnail) {
        mCardThumbnail = thumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    public boolean isSwipeable() {
        return mSwipeable;
    }

    /**
     * In this stub, setting a listener leaves isSwipeable unchanged; cardslib's Card sets it to
     * whether the listener is non-null.
     */
    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnUndoSwipeListListener(OnUndoSwipeListListener listener) {
        mOnUndoSwipeListListener = listener;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public boolean isClickable() {
        return mClickable;
    }

    /**
     * Likewise, a click listener leaves isClickable as it was, so onClickCard stays silent until
     * setClickable(true); cardslib turns clickable on when a listener is given.
     */
    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    public void setBackgroundResourceId(int resId) {
        mBackgroundResourceId = resId;
    }

    public int getBackgroundResourceId() {
        return mBackgroundResourceId;
    }

    public void onSwipeCard() {
        if (mOnSwipeListener != null)
            mOnSwipeListener.onSwipe(this);
    }

    public void onUndoSwipeListCard() {
        if (mOnUndoSwipeListListener != null)
            mOnUndoSwipeListListener.onUndoSwipe(this);
    }

    public void onClickCard(View view) {
        if (mClickable && mOnClickListener != null)
            mOnClickListener.onClick(this, view);
    }
}
