/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

public class Graphic {
	private final Geometry geometry;

	/**
	 * The symbol is dropped here.
	 */
	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
