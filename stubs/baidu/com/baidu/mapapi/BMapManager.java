/* Stand-in for the map SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi;

import android.content.Context;

/** The map engine is not rebuilt. There is no map key here, so the key check always refuses: each init reports code 300. */
public class BMapManager {
	public static final int PERMISSION_KEY_REFUSED = 300;

	public BMapManager(Context context) {
	}

	public boolean init(MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(PERMISSION_KEY_REFUSED);
		}
		return true;
	}
}
