/*
 * Stand-in for the card library (cardslib), which no registry here serves: the base of cards,
 * holding their context and id.
 */
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

public abstract class BaseCard {
    protected Context mContext;
    protected String mId;

    protected BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
