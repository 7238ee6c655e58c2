/*
 * Callback that receives the new orientation value when it changes.
 */
package com.cylara.maj.view.web.orientation;

public interface OrientationListener {
	void onOrientationChanged(int orientation);
}
