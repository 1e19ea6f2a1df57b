/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class TextOverlay extends Overlay {
	private final List<TextItem> texts = new ArrayList<TextItem>();

	/**
	 * Ignores mapView, so no text is drawn, unlike the SDK overlay.
	 */
	public TextOverlay(MapView mapView) {
	}

	public void addText(TextItem item) {
		texts.add(item);
	}

	public boolean removeText(TextItem item) {
		return texts.remove(item);
	}

	public List<TextItem> getAllText() {
		return texts;
	}
}
