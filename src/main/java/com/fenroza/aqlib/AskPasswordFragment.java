/*
 * Hosts a card that asks for a password. The factory keeps the stored password and listener in
 * fields, onCreateView inflates the layout and finds the card view, and onActivityCreated builds
 * the AskPasswordCard from those pieces. The card needs both mPasswordCard and a non-null
 * activity, so it can only be attached after onCreateView has run.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

public class AskPasswordFragment extends Fragment {
	private CardView mPasswordCard;
	private String mStoredPassword;
	private AskPasswordCard.Listener mListener;

	/**
	 * The values are kept in plain fields rather than in setArguments, so they exist only on
	 * instances made through this factory.
	 */
	public static AskPasswordFragment newInstance(String storedPassword, AskPasswordCard.Listener listener) {
		AskPasswordFragment f = new AskPasswordFragment();
		f.mStoredPassword = storedPassword;
		f.mListener = listener;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ask_password_fragment, container, false);	
		mPasswordCard = (CardView) view.findViewById(R.id.ask_password_card);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getActivity() is non-null from this point, which is why the card is built here and not
		// in the factory.
		mPasswordCard.setCard(new AskPasswordCard(getActivity(), mStoredPassword, mListener));
	}	
}
