/*
 * Shows a swipeable card that offers to uninstall the free edition after a purchase. Swiping the
 * card away records that the question should not be asked again. The OK button reports onStarted
 * and runs a root uninstall command through AsyncShell. It then records the same choice if the
 * command gave output, or opens the manual removal dialog if it did not, and reports onFinished in
 * both cases.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public class UninstallFreeCard extends Card {
    private Listener mListener;

    public interface Listener {
        void onStarted();
        void onFinished();
    }

    public UninstallFreeCard(Context context, Listener listener) {
        super(context, R.layout.uninstall_free_card);

        mListener = listener;
        CardHeader header = new UninstallFreeCardHeader(getContext(),
                R.layout.uninstall_free_card_inner_header);

        // mContext is inherited from Card and set by the super constructor above.
        header.setTitle(mContext.getString(R.string.thanks_for_purchase));
        addCardHeader(header);

        /* enable swipe */
        setSwipeable(true);
        setOnSwipeListener(new OnSwipeListener() {
            @Override
            public void onSwipe(Card card) {
                Helper.dontAskRemovalAfterPurchase(mContext);
            }
        });
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView) parent.findViewById(R.id.uninstall_free_card_inner_title)).
                setText(R.string.uninstall_free_version);

        TextView button = (TextView) parent.findViewById(R.id.uninstall_free_card_inner_button);
        button.setText(R.string.OK);
        button.setClickable(true);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mListener is called without a null check, so the listener passed to the
                // constructor must not be null.
                mListener.onStarted();

                AsyncShell.send(true, "pm uninstall com.fenroza.appquarantine", new AsyncShell.Listener() {
                    @Override
                    public void onResult(AsyncShellResult result) {
                        // Any non-null output counts as success; the content of the output is not
                        // inspected.
                        if (result.output != null) {
                            Helper.dontAskRemovalAfterPurchase(mContext);
                        } else {
                            Tools.removeFreeVersionManually(mContext);
                        }
                        mListener.onFinished();
                    }
                });
            }
        });
    }
}
