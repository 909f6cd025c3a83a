/*
 * Stand-in for the Google Maps v1 add-on class of this name, which is not served: no drawing and
 * no network, only what VelbeNo and its overlay call.
 */
package com.google.android.maps;

/** A marker: its point, title and snippet. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
