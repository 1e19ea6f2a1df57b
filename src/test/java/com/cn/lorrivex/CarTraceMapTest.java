/*
 * Tests the live trace map opened from the car detail screen. openFromDetail() touches the
 * current-location row, checks that the intent carries the car number, stops the detail screen and
 * builds CarTraceMap from that intent. The tests check that the car marker moves along the
 * server's route with a line and a changed marker image, that the user's last GPS fix becomes a
 * second marker, that the refresh-interval menu sets and stops the countdown, and that broken
 * replies add no car.
 */
package com.cn.lorrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cn.StandInServer;
import com.cn.beldania.CarDetailInfo;
import com.cn.jalriro.CarInfoManager;
import com.cn.jalriro.NetworkThread;
import com.cn.jalsadex.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarTraceMapTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the map as the detail screen does, from a touch on its current-location row. */
	private CarTraceMap openFromDetail() throws Exception {
		server.pointAppAtServer(app);
		ActivityController<CarDetailInfo> controller = Robolectric.buildActivity(CarDetailInfo.class,
				new Intent().putExtra("carInfo", "A12345")).setup();
		CarDetailInfo detail = controller.get();
		TextView latitude = detail.findViewById(R.id.latitude);
		StandInServer.waitFor(() -> latitude.getText().length() > 0);
		// A touch down, not a click, is what opens the map from this row.
		detail.findViewById(R.id.curLocalLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent trace = shadowOf(detail).getNextStartedActivity();
		assertEquals("A12345", trace.getStringExtra("carInfo"));
		// The detail screen is paused and stopped, as when the user leaves it for the map.
		controller.pause().stop();
		return Robolectric.buildActivity(CarTraceMap.class, trace).setup().get();
	}

	private static GeoPoint baidu(float lat, float lon) {
		CarInfoManager car = new CarInfoManager();
		car.setLatitude(lat);
		car.setLongitude(lon);
		GeoPoint point = car.addressConvert();
		// The converted point is passed through float degrees and back to E6, so the expected
		// values carry float rounding.
		return new GeoPoint((int) ((float) (point.getLatitudeE6() / 1e6) * 1e6), (int) ((float) (point.getLongitudeE6() / 1e6) * 1e6));
	}

	private static void assertAt(GeoPoint expected, GeoPoint actual) {
		assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6());
	}

	@SuppressWarnings("unchecked")
	private static ItemizedOverlay<OverlayItem> items(MapView map) {
		return (ItemizedOverlay<OverlayItem>) map.getOverlays().get(0);
	}

	private static int lines(MapView map) {
		int count = 0;
		for (Overlay overlay : map.getOverlays()) {
			count += overlay instanceof GraphicsOverlay ? 1 : 0;
		}
		return count;
	}

	@Test
	public void carMovesWithALineAndTheUserMarkerJoinsTheView() throws Exception {
		// A GPS fix at 39.95, 116.35 is stored as the last known location before the map opens, to
		// give the user marker.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.95);
		fix.setLongitude(116.35);
		fix.setTime(1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		CarTraceMap trace = openFromDetail();
		MapView map = trace.findViewById(R.id.baiduMapView);
		StandInServer.waitFor(() -> items(map).getAllItem().size() == 2);
		OverlayItem car = null;
		OverlayItem user = null;
		for (OverlayItem item : items(map).getAllItem()) {
			// The route lies north of 39.96 in Baidu latitude and the user fix south of it, so
			// latitude alone tells the two markers apart.
			if (item.getPoint().getLatitudeE6() > 39960000) {
				car = item;
			} else {
				user = item;
			}
		}
		// the detail screen took the route's first point, so the map starts at the second
		assertAt(baidu(39.981f, 116.315f), car.getPoint());
		// The marker's width records the first image so that a later change can be detected.
		int markerAt80Degrees = car.getMarker().getIntrinsicWidth();
		// With one route point so far there is no line yet.
		assertEquals(0, lines(map));

		// After ten seconds on the looper clock the map has a center and a zoom above 12, and the
		// user marker sits at the fix's Baidu conversion truncated to E6.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotNull(map.getMapCenter());
		assertTrue(map.getZoomLevel() > 12);
		double[] bd = com.baidu.mapapi.utils.CoordinateConvert.wgs84ToBd09(39.95, 116.35);
		assertEquals((int) (bd[0] * 1e6), user.getPoint().getLatitudeE6());

		// Twenty more seconds bring the next route point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		final OverlayItem moving = car;
		// Waits in real time until the reply moves the car off its first longitude.
		StandInServer.waitFor(() -> moving.getPoint().getLongitudeE6() != baidu(39.981f, 116.315f).getLongitudeE6());
		assertAt(baidu(39.983f, 116.32f), car.getPoint());
		assertNotEquals(markerAt80Degrees, car.getMarker().getIntrinsicWidth());
		// The move draws one line and the map centers on the car.
		assertEquals(1, lines(map));
		assertAt(car.getPoint(), map.getMapCenter());
	}

	@Test
	public void refreshIntervalChoicesSetTheCountdown() throws Exception {
		CarTraceMap trace = openFromDetail();
		TextView label = trace.findViewById(R.id.refresh_info);
		int[] seconds = { 10, 30, 60, 180, 300, 600 };
		for (int i = 0; i < seconds.length; i++) {
			label.performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// Item 0 turns refresh off; items 1 to 6 choose 10, 30, 60, 180, 300 and 600 seconds.
			shadowOf(dialog).clickOnItem(i + 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(seconds[i] + trace.getString(R.string.refresh), label.getText().toString());
		}
		label.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(trace.getString(R.string.refresh_close), label.getText().toString());
		// With refresh off, eleven minutes, longer than the longest interval, leave the label
		// unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertEquals(trace.getString(R.string.refresh_close), label.getText().toString());
		// Stopping and restarting the activity must not turn refresh back on.
		trace.onStop();
		trace.onRestart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(trace.getString(R.string.refresh_close), label.getText().toString());
	}

	@Test
	public void repliesWithABadFieldOrNoBodyPlaceNoCar() throws Exception {
		CarTraceMap trace = openFromDetail();
		MapView map = trace.findViewById(R.id.baiduMapView);
		// No GPS fix is set in this test, so only the car marker appears.
		StandInServer.waitFor(() -> items(map).getAllItem().size() == 1);
		Handler handler = ReflectionHelpers.getField(trace, "myHandler");
		NetworkThread thread = ReflectionHelpers.getField(trace, "networkThread");
		// An empty longitude field and a reply with no body must both be ignored.
		for (String reply : new String[] { "3&{t,39.98,,40,90,10,12000,50,12.6}", "3&" }) {
			thread.setReceivedData(reply);
			// Each reply is set on the thread and the handler is called directly with code 0.
			handler.handleMessage(Message.obtain(handler, 0));
		}
		// Still one item, so neither reply added a marker.
		assertEquals(1, items(map).getAllItem().size());
	}
}
