/*
 * A swipeable card that offers to disable a set of packages in one step. Swiping it calls
 * Quarantine.refresh. Pressing its button first reports the start to the listener, then reads the
 * package list from Quarantine at click time and passes it to Freezer with the disable action and
 * the skip-password flag. The listener hears of the finish only when Freezer reports success.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;

public class AutoQuarantineCard extends Card {
	public interface Listener {
		void onAutoQuarantineFinished();
		void onAutoQuarantineStarted();
	}

	private Listener mListener;
	
	public AutoQuarantineCard(Context context, Listener listener) {
		super(context, R.layout.auto_quarantine_card);
		mListener = listener;

		// The header uses its own inner layout and takes its title from the auto_quarantine
		// string.
		CardHeader cardHeader = new AutoQuarantineCardHeader(getContext(), R.layout.auto_quarantine_card_inner_header);
		cardHeader.setTitle(mContext.getString(R.string.auto_quarantine));
		addCardHeader(cardHeader);

		setSwipeable(true);
		setOnSwipeListener(new OnSwipeListener() {
			@Override
			public void onSwipe(Card card) {
				new Quarantine().refresh(mContext);
			}
		});
	}
	
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView)parent.findViewById(R.id.auto_quarantine_card_inner_title)).setText(R.string.auto_quarantine_summary);
		TextView cardButton = (TextView)parent.findViewById(R.id.auto_quarantine_card_inner_button);
		cardButton.setText(R.string.OK);
		cardButton.setClickable(true);
		cardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onAutoQuarantineStarted();
				// A new Quarantine is made on each click, so the list reflects the state at that
				// moment, not at card creation.
				ArrayList<String> apps = new Quarantine().getPackages(mContext);
				Freezer.work(mContext, apps, Freezer.ACTION_DISABLE, Freezer.FLAG_SKIPPASSWORD,
                        new Freezer.Listener() {
                            @Override
                            public void OnFinished(boolean successful) {
                                // When the run fails, onAutoQuarantineStarted has already fired
                                // with no matching onAutoQuarantineFinished, so a listener must
                                // not wait for the finish call alone.
                                if (successful) {
                                    mListener.onAutoQuarantineFinished();
                                }
                            }
                            // Left empty, so a wrong-password report produces no listener call.
                            @Override
                            public void OnWrongPassword() {
                            }
                        }
				);
			}
		});
	}
}
