package com.cylara.maj.view.web.orientation;

public interface OrientationListener {
	void a(int orientation);
}
