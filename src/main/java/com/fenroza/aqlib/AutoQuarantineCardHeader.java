/*
 * Passes the context and inner layout resource straight to the cards library's CardHeader, with
 * nothing added.
 */
package com.fenroza.aqlib;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Card header showing its title in its own inner layout.
 */
class AutoQuarantineCardHeader extends CardHeader {
    public AutoQuarantineCardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }
}
