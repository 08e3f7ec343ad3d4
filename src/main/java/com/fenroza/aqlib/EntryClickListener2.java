package com.fenroza.aqlib;

import android.view.View;

class EntryClickListener2 implements View.OnClickListener {

	final EntryClickHandler handler;
	
	EntryClickListener2(EntryClickHandler handler) {
		this.handler = handler;
	}
	
    public void onClick(View arg0) {
    	// The clicked view's tag must hold a MyAppListEntry.
    	MyAppListEntry entry = (MyAppListEntry) arg0.getTag();
    	
    	handler.owner.onSelectEntry(entry);
    }

}
