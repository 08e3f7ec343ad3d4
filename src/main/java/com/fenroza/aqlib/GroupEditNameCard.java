/*
 * Wraps a one-line group-name editor in a card with a header and reports edits to the Listener
 * given at construction. Every text change calls onGroupNameChanged. The IME Done action calls
 * onGroupEditFinished with the text, but only when the text is non-empty. isValid, getGroupName
 * and setGroupName use the EditText that setupInnerViewElements finds, so they need that method to
 * have run first; before that mEditView is null.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

class GroupEditNameCard extends Card {

    /**
     * Bound only in setupInnerViewElements; every accessor below dereferences it.
     */
    private EditText mEditView;

    private Listener mListener;

    public GroupEditNameCard(Context context, Listener listener) {
        super(context, R.layout.group_edit_name_card);

        mListener = listener;

        // add header
        CardHeader header = new GroupCardHeader(getContext(),
                R.layout.group_card_inner_header);
        header.setTitle(context.getString(R.string.groupName));
        addCardHeader(header);

        setBackgroundResourceId(R.drawable.card_selector_color);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        mEditView = (EditText) parent.findViewById(R.id.groupName);
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including text set through setGroupName, so the listener
                // can recheck isValid after each change.
                mListener.onGroupNameChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done is consumed even when the field is empty, but then no finish callback is
                // sent, so an empty name never reaches onGroupEditFinished. Any other action
                // returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().length() > 0) {
                        mListener.onGroupEditFinished(v.getText().toString());
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    public boolean isValid() {
        // Non-empty is the only rule, so a name made only of spaces counts as valid.
        return mEditView.getText().length() > 0;
    }

    public String getGroupName() {
        return mEditView.getText().toString();
    }

    public void setGroupName(String name) {
        mEditView.setText(name);
    }

    public interface Listener {
        void onGroupNameChanged();
        void onGroupEditFinished(String groupName);
    }
}
