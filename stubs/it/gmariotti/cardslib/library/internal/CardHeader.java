/*
 * Stand-in for the card library (cardslib), which no registry here serves: a card's header with
 * its title and an optional overflow popup menu.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gmariotti.cardslib.library.R;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardHeader {

    public interface OnClickCardHeaderPopupMenuListener {
        void onMenuItemClick(BaseCard card, MenuItem item);
    }

    protected Context mContext;
    private final int mInnerLayout;
    private String mTitle;
    private int mPopupMenu;
    private OnClickCardHeaderPopupMenuListener mPopupMenuListener;

    public CardHeader(Context context) {
        // Leaving no inner layout here means no header layout is inflated and the title is never
        // shown; the library's one-argument constructor uses its own base header layout instead.
        this(context, 0);
    }

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
        mPopupMenu = menuRes;
        mPopupMenuListener = listener;
    }

    public int getPopupMenu() {
        return mPopupMenu;
    }

    public OnClickCardHeaderPopupMenuListener getPopupMenuListener() {
        return mPopupMenuListener;
    }

    /** Shows the title in the inner layout's title view; parent holds the inflated layout. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        View title = parent.findViewById(R.id.card_header_inner_simple_title);
        if (title instanceof TextView && mTitle != null)
            ((TextView) title).setText(mTitle);
    }
}
