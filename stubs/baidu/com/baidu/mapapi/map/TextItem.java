/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class TextItem {
	public int align;
	public Symbol.Color fontColor;
	public int fontSize;
	public String text;
	public GeoPoint pt;
}
