/*
 * Password editor with two fields that must match. On creation it runs PasswordLoader with the
 * read command and fills any empty field with the stored password. save checks the fields and,
 * when they pass, runs the loader with the store command, then calls the Listener given to save
 * once the store succeeds. Both commands share loader id 0 and are told apart in onLoadFinished by
 * the loader's command. Field text and focus survive recreation through the saved instance state.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.fenroza.appquarantine.R;

public class PasswordFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Boolean> {

	private EditText mPassword1;
	private EditText mPassword2;
	/**
	 * Holds the last password read; it is empty until the read loader finishes.
	 */
	private String storedPassword = "";

	public interface Listener {
		void onPasswordChanged();
	}

	private Listener listener;

	/**
	 * Encodes focus as 0 for none, 1 for the first field and 2 for the second, as saved by
	 * onSaveInstanceState and restored in onCreateView.
	 */
	private int getFocus() {
		int focus = 0;
		if (mPassword1.isFocused()) {
			focus = 1;
		} else if (mPassword2.isFocused()) {
			focus = 2;
		}
		return focus;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_password, container, false);

		mPassword1 = (EditText) v.findViewById(R.id.editPassword1);
		mPassword2 = (EditText) v.findViewById(R.id.editPassword2);

		if (savedInstanceState != null) {
			mPassword1.setText(savedInstanceState.getString("password1"));
			mPassword2.setText(savedInstanceState.getString("password2"));
			// Restored text is kept, and the stored password is read again by the loader started
			// in onCreate.
			storedPassword = "";
			int focus = savedInstanceState.getInt("focus");
			if (focus == 1) {
				mPassword1.requestFocus();
			} else if (focus == 2) {
				mPassword2.requestFocus();
			}
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = new Bundle();
		data.putString("cmd", PasswordLoader.CMD_READ);
		// restartLoader discards any earlier read or store on id 0, so each creation starts a
		// fresh read.
		getLoaderManager().restartLoader(0, data, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("password1", mPassword1.getText().toString());
		outState.putString("password2", mPassword2.getText().toString());
		outState.putInt("focus", getFocus());
	}

	/**
	 * Fills only empty fields, so text restored after a rotation, or typed before the read
	 * finished, is not overwritten.
	 */
	private void onProceedResult() {
		if (mPassword1.getText().toString().length() < 1)
			mPassword1.setText(storedPassword);
		if (mPassword2.getText().toString().length() < 1)
			mPassword2.setText(storedPassword);
	}

	/**
	 * Returns 0 when both fields pass, else the string id of the first failed rule. For example,
	 * "abc" twice gives password_too_short, "abcd" and "abce" give password_mismatch, and two
	 * empty fields pass, which stores "".
	 */
	private int verify() {
		int errorString = 0;
		String password1 = mPassword1.getText().toString();
		String password2 = mPassword2.getText().toString();
		if (password1.equals(password2) == false) {
			errorString = R.string.password_mismatch;
		}
		if (errorString == 0) {
			// An empty password is allowed here, because a length of 0 skips the check.
			if (password1.length() > 0 && password1.length() < 4) {
				errorString = R.string.password_too_short;
			}
		}
		return errorString;
	}

	private void clear() {
		mPassword1.setText("");
		mPassword2.setText("");
	}

	public void save(Listener listener) {
		// The listener is kept until the store finishes, so onLoadFinished can call it.
		this.listener = listener;
		int errorString = verify();
		if (errorString == 0) {
			Bundle data = new Bundle();
			data.putString("cmd", PasswordLoader.CMD_STORE);
			data.putString("pw", mPassword1.getText().toString());
			getLoaderManager().restartLoader(0, data, this);
		} else {
			Tools.showError(getActivity(), errorString,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clear();
						}
					});
		}
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle data) {
		getActivity().setProgressBarIndeterminateVisibility(true);
		return new PasswordLoader(getActivity(), data);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean successful) {
		getActivity().setProgressBarIndeterminateVisibility(false);

		if (((PasswordLoader) loader).getCmd() == PasswordLoader.CMD_READ) {
			// For a read, getPassword returns what PasswordManager.read gave, which is null when a
			// stored password cannot be read.
			storedPassword = ((PasswordLoader) loader).getPassword();
			onProceedResult();
		} else if (((PasswordLoader) loader).getCmd() == PasswordLoader.CMD_STORE) {
			// successful is the result of PasswordManager.store for this command.
			if (successful) {
				Toast.makeText(getActivity(), R.string.passwordChanged,
						Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.onPasswordChanged();
			} else {
				Tools.showError(getActivity(), R.string.error_storing_password,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clear();
							}
						});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {

	}
}
