/* Stand-in for the search SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

/**
 * The search server is not rebuilt: reverseGeocode answers the listener on the main thread with the
 * point and an address text made from its coordinates.
 */
public class MKSearch {
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return manager != null;
	}

	public int reverseGeocode(final GeoPoint point) {
		if (listener == null) {
			return -1;
		}
		final MKSearchListener target = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MKAddrInfo info = new MKAddrInfo();
				info.geoPt = point;
				info.strAddr = String.format(Locale.US, "%.6f, %.6f",
						point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
				target.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}
}
