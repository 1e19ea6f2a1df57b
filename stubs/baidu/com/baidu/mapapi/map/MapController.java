/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Keeps the zoom level (3 to 19) and centre that the app sets. */
public class MapController {
	int zoom = 12;
	GeoPoint center;

	public boolean setZoom(int level) {
		zoom = Math.max(3, Math.min(19, level));
		return true;
	}

	/** Picks the closest level whose view, 360 degrees wide at level 1 and halving per level, holds both spans. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(Math.max(latSpanE6, lonSpanE6), 1);
		setZoom((int) Math.floor(Math.log(360E6 / span) / Math.log(2)) + 1);
	}

	/**
	 * Sets the centre at once, without the SDK's animation.
	 */
	public void animateTo(GeoPoint point) {
		center = point;
	}
}
