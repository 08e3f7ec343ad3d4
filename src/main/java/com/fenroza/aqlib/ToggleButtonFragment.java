/*
 * Shows two buttons that forward "enable all" and "disable all" taps to the host activity, which
 * must implement OnToggleButtonListener.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenroza.appquarantine.R;

public class ToggleButtonFragment extends Fragment {
	static final String TAG = "ToggleButtonFragment";
	
    private OnToggleButtonListener mListener;
    
    public interface OnToggleButtonListener {
    	void onEnableAll();
    	void onDisableAll();
    }
    
    @Override
    public void onAttach(Activity activity) {
         super.onAttach(activity);
         try {
        	 // If the host lacks the interface, the cast fails here at attach time with a readable
        	 // message, instead of later when a button is tapped.
        	 mListener = (OnToggleButtonListener)activity;
         } catch (ClassCastException e) {
             throw new ClassCastException(activity.toString() + " must implement OnToggleButtonListener");
         }
    }
      
 
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.toggle_buttons, container, false);
		
		// mListener is set in onAttach, which runs before onCreateView, so the click handlers can
		// call it without a null check.
		Button buttonEnableAll = (Button)v.findViewById(R.id.buttonEnableAll); 
		buttonEnableAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onEnableAll();
			}
		});
		Button buttonDisableAll = (Button)v.findViewById(R.id.buttonDisableAll); 
		buttonDisableAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onDisableAll();
			}
		});
		return v;
	}    
}
