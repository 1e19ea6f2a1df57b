/*
 * Tests the history replay screen against the test server. replay() opens CarHistory with a date
 * and time window for car A12345, and play() advances the main-looper clock in 200 ms steps,
 * waiting after each step until any request in flight has been answered, so timer ticks and
 * replies alternate. The tests check the drawn track and finish dialog, an empty window, the speed
 * seek bar, the ten-minute request windows and how point times move the next window start.
 */
package com.cn.lorbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cn.StandInServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CarHistoryTest {
	@Rule
	public StandInServer server = new StandInServer();

	/** Opens the replay with the extras SetReplyTimeDialog gives it, for 2026-3-7. */
	private CarHistory replay(int startHour, int startMinute, int endHour, int endMinute) {
		server.pointAppAtServer(RuntimeEnvironment.getApplication());
		Intent intent = new Intent().putExtra("carInfo", "A12345").putExtra("replyYear", 2026)
				.putExtra("replyMonth", 3).putExtra("replyDay", 7).putExtra("startHour", startHour)
				.putExtra("startMinute", startMinute).putExtra("endHour", endHour).putExtra("endMinute", endMinute);
		return Robolectric.buildActivity(CarHistory.class, intent).setup().get();
	}

	/** Lets the replay timer run for the given time; each request is answered before the next tick. */
	private static void play(CarHistory history, Duration time) throws InterruptedException {
		// Each 200 ms step is followed by a wait, so a request started by a tick finishes before
		// the next tick fires.
		for (long ms = 0; ms < time.toMillis(); ms += 200) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			StandInServer.waitFor(() -> {
				// A missing thread or a cleared run flag both count as no request in flight.
				NetworkThread thread = ReflectionHelpers.getField(history, "networkThread");
				return thread == null || !thread.getRunFlag();
			});
		}
	}

	private static String dialogTitle(CarHistory history) throws InterruptedException {
		// Plays at most 60 seconds, one second at a time, until an AlertDialog is the latest
		// dialog.
		for (int second = 0; second < 60 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); second++) {
			play(history, Duration.ofSeconds(1));
		}
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@SuppressWarnings("unchecked")
	private static OverlayItem car(CarHistory history) {
		MapView map = history.findViewById(R.id.baiduMapView);
		ItemizedOverlay<OverlayItem> items = (ItemizedOverlay<OverlayItem>) map.getOverlays().get(0);
		// The car is the first item of the first overlay; null before any point has been placed.
		return items.getAllItem().isEmpty() ? null : items.getAllItem().get(0);
	}

	private static int lines(CarHistory history) {
		int count = 0;
		for (Overlay overlay : ((MapView) history.findViewById(R.id.baiduMapView)).getOverlays()) {
			// Every GraphicsOverlay on the map counts as one drawn line.
			count += overlay instanceof GraphicsOverlay ? 1 : 0;
		}
		return count;
	}

	private static GeoPoint baidu(float lat, float lon) {
		CarInfoManager car = new CarInfoManager();
		car.setLatitude(lat);
		car.setLongitude(lon);
		// Uses the app's own conversion so expected points carry the same rounding.
		return car.addressConvert();
	}

	@Test
	public void replayDrawsTheTrackWindowByWindowThenFinishes() throws Exception {
		CarHistory history = replay(8, 0, 8, 30);
		// Before any point arrives the label shows the requested window as "start - end".
		assertEquals("8:00 - 8:30", ((TextView) history.findViewById(R.id.time_info_h)).getText().toString());
		assertEquals(history.getString(R.string.reply_finished_title), dialogTitle(history));
		// Once the finished dialog shows, the whole track stands as six line overlays and the car
		// sits on the last point.
		assertEquals(6, lines(history));
		GeoPoint last = baidu(40.0f, 116.327f);
		// E6 values divided by 10 are compared so the last digit may differ.
		assertEquals(last.getLatitudeE6() / 10, car(history).getPoint().getLatitudeE6() / 10);
		// The time label then shows the last point's time as month-day hour:minute:second.
		assertEquals("3-7 8:26:00", ((TextView) history.findViewById(R.id.time_info_h)).getText().toString());
	}

	@Test
	public void aWindowWithNoPointsShowsNoRecord() throws Exception {
		// The server has no points from 3:00 to 3:30, so the replay ends with the empty-record
		// dialog instead.
		CarHistory history = replay(3, 0, 3, 30);
		assertEquals(history.getString(R.string.empty_record_title), dialogTitle(history));
		Handler handler = ReflectionHelpers.getField(history, "myHandler");
		// A reply with an empty body, {}, must draw nothing.
		ReflectionHelpers.callInstanceMethod(handler, "processData", ClassParameter.from(String.class, "4&{}"));
		assertEquals(0, lines(history));
	}

	@Test
	public void seekBarSetsTheSpeedAndZeroPauses() throws Exception {
		CarHistory history = replay(8, 0, 8, 30);
		SeekBar bar = history.findViewById(R.id.speed_seekBar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Touching the bar without moving it leaves the replay paused: five seconds draw no line.
		listener.onStartTrackingTouch(bar);
		listener.onStopTrackingTouch(bar);
		play(history, Duration.ofSeconds(5));
		assertEquals(0, lines(history));
		int[] progress = { 1, 5 };
		// Both pairs fit 2000 ms divided by the progress: 1 gives 2000 and 5 gives 400.
		long[] interval = { 2000, 400 };
		for (int i = 0; i < progress.length; i++) {
			listener.onStartTrackingTouch(bar);
			bar.setProgress(progress[i]);
			listener.onStopTrackingTouch(bar);
			assertEquals(interval[i], (long) ReflectionHelpers.getField(history, "countDownTimeBlank"));
			assertEquals(String.valueOf(progress[i]), ((TextView) history.findViewById(R.id.cur_speed)).getText().toString());
		}
		play(history, Duration.ofSeconds(1));
		// At 400 ms per tick, one second is enough for at least two lines.
		assertTrue(lines(history) >= 2);
		listener.onStartTrackingTouch(bar);
		// Progress 0 pauses again: twenty seconds later no line has been added and no finished
		// dialog has appeared.
		bar.setProgress(0);
		listener.onStopTrackingTouch(bar);
		int drawn = lines(history);
		play(history, Duration.ofSeconds(20));
		assertEquals(drawn, lines(history));
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void requestsCoverTenMinutesCappedAtTheEnd() throws Exception {
		CarHistory history = replay(9, 55, 10, 30);
		NetworkThread thread = ReflectionHelpers.getField(history, "networkThread");
		// The first request runs ten minutes from the start, 9:55 to 10:05, with month and day
		// unpadded.
		assertEquals("A12345,2026-3-7 9:55:00,2026-3-7 10:05:00", new String(thread.getSend()));
		// The request must finish before the start fields change; the same thread object then
		// carries the next request.
		StandInServer.waitFor(() -> !thread.getRunFlag());
		ReflectionHelpers.setField(history, "startHour", 10);
		ReflectionHelpers.setField(history, "startMinute", 25);
		// Before the download 10:25 is not past the end; the request is capped at 10:30 rather
		// than 10:35, and afterwards timeIsOver reports true.
		assertFalse(history.timeIsOver());
		history.dataDownLoad();
		assertEquals("A12345,2026-3-7 10:25:00,2026-3-7 10:30:00", new String(thread.getSend()));
		assertTrue(history.timeIsOver());
		ReflectionHelpers.setField(history, "startMinute", 55);
		// Adding ten minutes carries into the hour: 10:55 becomes 11:05.
		history.timeAdd();
		assertEquals(11, (int) ReflectionHelpers.getField(history, "startHour"));
		assertEquals(5, (int) ReflectionHelpers.getField(history, "startMinute"));
	}

	@Test
	public void pointTimesMoveTheNextWindowStart() throws Exception {
		CarHistory history = replay(8, 0, 8, 30);
		Handler handler = ReflectionHelpers.getField(history, "myHandler");
		NetworkThread thread = ReflectionHelpers.getField(history, "networkThread");
		StandInServer.waitFor(() -> !thread.getRunFlag());
		// The start minute is reset to 0 so that the effect of the reply below can be seen.
		ReflectionHelpers.setField(history, "startMinute", 0);
		// Two points, at 8:05:30 and 8:17:00, move the next window start to the last point's
		// minute, 17.
		ReflectionHelpers.callInstanceMethod(handler, "processData",
				ClassParameter.from(String.class, "4&{2026-3-7 8:05:30,116.3,39.9,10},{2026-3-7 8:17:00,116.4,39.8,20}"));
		assertEquals(17, (int) ReflectionHelpers.getField(history, "startMinute"));
		// A point at 8:31 lies past the 8:30 end, so the start stops at the end minute, 30, and
		// the finished dialog follows.
		ReflectionHelpers.callInstanceMethod(handler, "processData",
				ClassParameter.from(String.class, "4&{2026-3-7 8:31:00,116.4,39.8,20}"));
		assertEquals(30, (int) ReflectionHelpers.getField(history, "startMinute"));
		// idle() runs the posted work that shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog finished = ShadowDialog.getLatestDialog();
		assertEquals(history.getString(R.string.reply_finished_title), shadowOf((AlertDialog) finished).getTitle().toString());
	}
}
