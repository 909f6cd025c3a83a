/*
 * Stand-in for the Google Maps v1 add-on class of this name, which is not served: no drawing and
 * no network, only what VelbeNo and its overlay call.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that shows a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
