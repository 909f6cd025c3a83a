/*
 * Stand-in for the Google Maps v1 add-on class of this name, which is not served: no drawing and
 * no network, only what VelbeNo and its overlay call.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** The map view, inflated from layouts: a plain area that keeps its overlays. */
public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8F0D8);
	}

	/** No controls are drawn here. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}
}
