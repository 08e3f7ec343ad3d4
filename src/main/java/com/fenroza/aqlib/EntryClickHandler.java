/*
 * Only keeps the Owner reference given at construction, for whichever code receives the click.
 */
package com.fenroza.aqlib;

/**
 * Hands a clicked row of the older screens to its owner.
 */
class EntryClickHandler {
	interface Owner {
		void onSelectEntry(MyAppListEntry entry);
	}

	final Owner owner;

	EntryClickHandler(Owner owner) {
		this.owner = owner;
	}
}
