/*
 * Stand-in for the Google Maps v1 add-on class of this name, which is not served: no drawing and
 * no network, only what VelbeNo and its overlay call.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of markers drawn with one marker image. Subclasses give the items through size and
 * createItem, and call populate once they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	/** The marker image is not drawn here. */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads every item again from createItem. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public final Item getItem(int position) {
		return items.get(position);
	}
}
