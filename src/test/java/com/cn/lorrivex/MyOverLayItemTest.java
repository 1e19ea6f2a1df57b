/*
 * Checks that MyOverLayItem places one text label on the map's first overlay at its start point.
 * After the item's point moves, updateTextItem must leave a single label at the new point, with
 * its text rewritten from the item's own time rather than kept from the old label.
 */
package com.cn.lorrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyOverLayItemTest {

	@Test
	public void labelFollowsTheItem() {
		MapView map = new MapView(RuntimeEnvironment.getApplication());
		GeoPoint start = new GeoPoint(39980000, 116310000);
		MyOverLayItem item = new MyOverLayItem(map, start, "A12345", "8:01");
		// The map starts with no overlays, so the item's constructor must have added the label
		// overlay as overlay 0.
		TextOverlay labels = (TextOverlay) map.getOverlays().get(0);
		TextItem label = item.getTextItem();
		assertEquals(1, labels.getAllText().size());
		assertSame(label, labels.getAllText().get(0));
		assertEquals("8:01", label.text);
		assertSame(start, label.pt);

		GeoPoint moved = new GeoPoint(39990000, 116320000);
		item.setGeoPoint(moved);
		// Spoiling the label text shows that updateTextItem sets the text again from the item, not
		// from the label it finds.
		label.text = "stale";
		item.updateTextItem();
		assertEquals(1, labels.getAllText().size());
		assertSame(moved, labels.getAllText().get(0).pt);
		assertEquals("8:01", labels.getAllText().get(0).text);
	}
}
