/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.map;

public class Symbol {
	public void setLineSymbol(Color color, int width) {
	}

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}
}
