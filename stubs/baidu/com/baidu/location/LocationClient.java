/* Stand-in for the location SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.utils.CoordinateConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * The location device is not rebuilt: on start and every scan span this takes the last known fix of
 * Android's LocationManager, converts it to bd09ll when the option asks for that, and hands it to
 * the listeners on the main thread.
 */
public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = lastKnownLocation();
			// Without a fix, no listener is called in this stub, while the SDK reports failures to
			// its listeners through a location carrying an error type.
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			String[] providers = option.openGps
					? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
					: new String[] { LocationManager.NETWORK_PROVIDER };
			for (String provider : providers) {
				Location candidate = manager.getLastKnownLocation(provider);
				if (candidate != null && (fix == null || candidate.getTime() > fix.getTime())) {
					fix = candidate;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		if (fix == null) {
			return null;
		}
		if ("bd09ll".equals(option.coorType)) {
			double[] bd = CoordinateConvert.wgs84ToBd09(fix.getLatitude(), fix.getLongitude());
			return new BDLocation(bd[0], bd[1]);
		}
		// Any type other than bd09ll returns the raw WGS84 fix in this stub, unlike the SDK, whose
		// default gives gcj02 coordinates.
		return new BDLocation(fix.getLatitude(), fix.getLongitude());
	}
}
