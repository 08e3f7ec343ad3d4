/*
 * The constructor only sets the title header. setupInnerViewElements, which receives the card's
 * inner views, wires the OK button to compare the typed text with the password held since
 * construction.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Card asking for the stored password. The right one calls the listener; a wrong one says so and
 * the card stays.
 */
public class AskPasswordCard extends Card {

    /**
     * Told only when the typed text equals the stored password exactly.
     */
    public interface Listener {
        void onEnteredPassword();
    }

    private final String mStoredPassword;
    private final Listener mListener;

    public AskPasswordCard(Context context, String storedPassword, Listener listener) {
        super(context, R.layout.ask_password_card);
        mStoredPassword = storedPassword;
        mListener = listener;

        CardHeader header = new CardHeader(getContext(), R.layout.ask_password_card_inner_header);
        header.setTitle(mContext.getString(R.string.enterPassword));
        addCardHeader(header);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Looked up in parent, the card's inner layout, and final so the click listener can read
        // it.
        final EditText password = (EditText) parent.findViewById(R.id.password_card_inner_title);
        TextView button = (TextView) parent.findViewById(R.id.password_card_inner_button);
        button.setText(R.string.OK);
        button.setClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive comparison; a null stored password never matches, because
                // String.equals(null) is false.
                if (password.getText().toString().equals(mStoredPassword)) {
                    mListener.onEnteredPassword();
                } else {
                    // Emptying the field lets the user type again at once, while the card stays
                    // shown for another try.
                    password.setText("");
                    Toast.makeText(mContext, R.string.wrongPassword, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
