/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

/** No offline map packages exist here, so the listener is never called. */
public class MKOfflineMap {
	public boolean init(MapController controller, MKOfflineMapListener listener) {
		return true;
	}
}
