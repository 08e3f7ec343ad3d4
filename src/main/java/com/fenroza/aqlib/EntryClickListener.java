/*
 * Turns a click on a list row into a selection: it reads the MyAppListEntry stored as the clicked
 * view's tag and passes it to the handler owner's onSelectEntry.
 */
package com.fenroza.aqlib;

import android.view.View;

class EntryClickListener implements View.OnClickListener {

	final EntryClickHandler handler;
	
	EntryClickListener(EntryClickHandler handler) {
		this.handler = handler;
	}
	
    @Override
    public void onClick(View v) {
    	MyAppListEntry entry = (MyAppListEntry) v.getTag();
    	
    	handler.owner.onSelectEntry(entry);
    }

}
