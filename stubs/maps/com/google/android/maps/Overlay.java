/*
 * Stand-in for the Google Maps v1 add-on class of this name, which is not served: no drawing and
 * no network, only what VelbeNo and its overlay call.
 */
package com.google.android.maps;

/** Something laid over a MapView. */
public abstract class Overlay {
}
