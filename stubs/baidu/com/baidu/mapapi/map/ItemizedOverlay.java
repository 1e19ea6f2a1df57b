/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** Keeps its items; the spans are computed from their points. */
public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * Only checks membership here; the SDK also redraws the changed item.
	 */
	public boolean updateItem(Item item) {
		return items.contains(item);
	}

	public ArrayList<Item> getAllItem() {
		return items;
	}

	public int getLatSpanE6() {
		return span(true);
	}

	public int getLonSpanE6() {
		return span(false);
	}

	private int span(boolean latitude) {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			int value = latitude ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return items.isEmpty() ? 0 : max - min;
	}
}
