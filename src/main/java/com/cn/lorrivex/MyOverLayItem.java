/*
 * Map marker that can also show its snippet as a text label at its point, in its own text overlay
 * on the map view.
 */
package com.cn.lorrivex;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyOverLayItem extends OverlayItem {
	private TextOverlay overlay;
	private TextItem textItem;
	private Symbol.Color fontColor;

	// 如果只有点不需要显示其他的文字的情况下
	// 用父类的构造函数直接实现了
	public MyOverLayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	// 既有点 又有相关的text情况下
	public MyOverLayItem(MapView mapView, GeoPoint point, String title,
			String snippet) {
		super(point, title, snippet);
		// Builds an opaque blue, size 18 label and adds its overlay to the map right away.
		Symbol symbol = new Symbol();
		fontColor = symbol.new Color();
		fontColor.alpha = 255;
		fontColor.red = 0;
		fontColor.blue = 255;
		fontColor.green = 0;
		textItem = new TextItem();
		textItem.align = 1;
		textItem.fontColor = fontColor;
		textItem.fontSize = 18;
		textItem.text = snippet;
		textItem.pt = point;
		overlay = new TextOverlay(mapView);
		overlay.addText(textItem);
		mapView.getOverlays().add(overlay);
	}

	// 用来更新显示的文字信息和位置
	public void updateTextItem() {
		// Works only on items built with the map view constructor, since the overlay is null
		// otherwise. The label is removed and re-added to pick up the current snippet and point.
		overlay.removeText(textItem);
		textItem.text = mSnippet;
		textItem.pt = mPoint;
		overlay.addText(textItem);
	}

	// 返回当前的textItem
	public TextItem getTextItem() {
		return textItem;
	}

	// 设置当前的textItem
	public void setTextItem(TextItem textItem) {
		this.textItem = textItem;
	}
}
