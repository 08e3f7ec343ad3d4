/*
 * Stand-in for the card library (cardslib), which no registry here serves: an adapter drawing
 * each card as a CardView. A swiped row is removed and its card told; with undo on, the host
 * activity's undo bar offers to put the card back at its place.
 */
package it.gmariotti.cardslib.library.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import it.gmariotti.cardslib.library.R;
import it.gmariotti.cardslib.library.view.CardView;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    private boolean mEnableUndo;

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    public void setEnableUndo(boolean enableUndo) {
        mEnableUndo = enableUndo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView view = convertView instanceof CardView ? (CardView) convertView : new CardView(getContext());
        view.setVisibility(View.VISIBLE);
        view.setCard(getItem(position));
        view.setSwipeCallback(new CardView.OnSwipeCallback() {
            @Override
            public void onSwiped(CardView swiped) {
                removeSwiped(swiped.getCard());
            }
        });
        return view;
    }

    private void removeSwiped(final Card card) {
        final int position = getPosition(card);
        if (position < 0)
            return;
        remove(card);
        card.onSwipeCard();
        if (!mEnableUndo || !(getContext() instanceof Activity))
            return;
        final View undoBar = ((Activity) getContext()).findViewById(R.id.list_card_undobar);
        if (undoBar == null)
            return;
        TextView message = (TextView) undoBar.findViewById(R.id.list_card_undobar_message);
        if (message != null)
            message.setText(getContext().getResources().getQuantityString(R.plurals.list_card_undo_items, 1, 1));
        undoBar.setVisibility(View.VISIBLE);
        undoBar.findViewById(R.id.list_card_undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoBar.setVisibility(View.GONE);
                insert(card, Math.min(position, getCount()));
                card.onUndoSwipeListCard();
            }
        });
    }
}
