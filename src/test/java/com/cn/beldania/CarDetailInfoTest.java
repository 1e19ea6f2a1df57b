/*
 * Tests the car detail screen against the test server: opening it fills the speed, oil, position,
 * voltage, mileage, time and address labels; refresh and a ten-second timer fetch newer statuses;
 * a car without an address gets one by reverse geocoding; and the handler's parsing and padding
 * helpers handle short, long and broken replies. Every test opens the activity through open(),
 * which points the app at the server and waits until the first reply has been shown.
 */
package com.cn.beldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.cn.StandInServer;
import com.cn.jalriro.CarInfoManager;
import com.cn.jalriro.NetworkThread;
import com.cn.jalsadex.R;
import com.cn.lorrivex.BaiduMapApiApp;
import com.cn.sellara.Constants;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarDetailInfoTest {
	@Rule
	public StandInServer server = new StandInServer();

	private CarDetailInfo open(String carNo) throws Exception {
		server.pointAppAtServer(RuntimeEnvironment.getApplication());
		CarDetailInfo detail = Robolectric.buildActivity(CarDetailInfo.class,
				new Intent().putExtra("carInfo", carNo).putExtra("SIMNO", "")).setup().get();
		// The speed label is empty until a reply is shown, so its first text marks the end of the
		// opening fetch.
		StandInServer.waitFor(() -> text(detail, R.id.speedDigital).length() > 0);
		return detail;
	}

	private static String text(CarDetailInfo detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the end angle of the first animation in the pointer's AnimationSet by reflection,
	 * since RotateAnimation offers no getter for it.
	 */
	private static float needle(CarDetailInfo detail, int id) throws Exception {
		AnimationSet set = (AnimationSet) ((ImageView) detail.findViewById(id)).getAnimation();
		Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
		to.setAccessible(true);
		return to.getFloat(set.getAnimations().get(0));
	}

	/** What the labels show for a WGS84 point: Baidu coordinates, as floats. */
	private static String[] baidu(double lat, double lon) {
		// Truncates the input to six decimals, converts, then rounds to six decimals and prints as
		// a float with a degree sign, giving the exact text the labels are compared against.
		double[] bd = CoordinateConvert.wgs84ToBd09((int) (lat * 1E6) / 1E6, (int) (lon * 1E6) / 1E6);
		return new String[] { (float) (Math.round(bd[0] * 1E6) / 1E6) + "°", (float) (Math.round(bd[1] * 1E6) / 1E6) + "°" };
	}

	@Test
	public void showsEachStatusOnOpenRefreshAndEveryTenSeconds() throws Exception {
		BaiduMapApiApp app = (BaiduMapApiApp) RuntimeEnvironment.getApplication();
		BMapManager manager = app.mBMapMan;
		CarDetailInfo detail = open("A12345");
		// The screen must keep the application's BMapManager rather than replace it.
		assertSame(manager, app.mBMapMan);
		assertEquals("A12345", text(detail, R.id.detail_info_carno));
		// Values are padded to three digits with a space after each: 40 gives "0 4 0 ".
		assertEquals("0 4 0 ", text(detail, R.id.speedDigital));
		assertEquals("0 5 0 ", text(detail, R.id.oilmassDigital));
		// Needle angles are linear from -117 degrees: speed 40 at 1.5 per unit gives -57, oil mass
		// 50 at 0.4 per unit gives -97.
		assertEquals(40 * 1.5f - 117, needle(detail, R.id.speedPointer), 0.001);
		assertEquals(50 * 0.4f - 117, needle(detail, R.id.oilmassPointer), 0.001);
		String[] position = baidu(39.98f, 116.31f);
		assertEquals(position[0], text(detail, R.id.latitude));
		assertEquals(position[1], text(detail, R.id.longitude));
		assertEquals("12.6V", text(detail, R.id.voltage));
		assertEquals("12000km", text(detail, R.id.mileage));
		assertEquals(GetNowTime.getNowTime(), text(detail, R.id.curTime));
		assertEquals("Zhongguancun Street Haidian Beijing", text(detail, R.id.curLocal));

		// Refresh fetches a second status with speed 45, then ten seconds on the looper clock fire
		// the timer for a third with speed 60 and a new longitude.
		detail.findViewById(R.id.detail_refresh).performClick();
		StandInServer.waitFor(() -> text(detail, R.id.speedDigital).equals("0 4 5 "));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StandInServer.waitFor(() -> text(detail, R.id.speedDigital).equals("0 6 0 "));
		assertEquals(baidu(39.983f, 116.32f)[1], text(detail, R.id.longitude));
	}

	@Test
	public void carWithoutAddressGetsItFromTheReverseGeocode() throws Exception {
		CarDetailInfo detail = open("B67890");
		// Here the address label fills later than the speed label, because the reply carries no
		// address and the reverse geocode has to answer first.
		StandInServer.waitFor(() -> text(detail, R.id.curLocal).length() > 0);
		// The text from the geocode is the converted "latitude, longitude", parsed back to floats
		// so it can be compared with the same rounding.
		String[] address = text(detail, R.id.curLocal).split(", ");
		assertEquals(baidu(39.91f, 116.4f)[0], Float.parseFloat(address[0]) + "°");
		assertEquals(baidu(39.91f, 116.4f)[1], Float.parseFloat(address[1]) + "°");

		CarInfoManager info = new CarInfoManager();
		// Error code 1 with no result shows the cannot-resolve text and leaves the
		// CarInfoManager's location unset.
		detail.new MySearchListener(info).onGetAddrResult(null, 1);
		assertEquals(detail.getString(R.string.cannot_resolve), text(detail, R.id.curLocal));
		assertNull(info.getCurLocal());
	}

	@Test
	public void processDataReadsNineToElevenFields() throws Exception {
		CarDetailInfo.MyHandler handler = open("A12345").new MyHandler();
		// Nine fields give time, position, speed, mileage, oil mass and voltage but no address.
		CarInfoManager nine = handler.processData("{t,39.98,116.31,40,90,10,12000,50,12.6}");
		assertEquals("t", nine.getCurTime());
		assertEquals(40, nine.getVelocity());
		assertEquals(50, nine.getOilmass());
		assertEquals(12.6f, nine.getVoltage(), 0);
		assertNull(nine.getCurLocal());
		String[] position = baidu(39.98f, 116.31f);
		// Latitude and longitude come back converted to Baidu coordinates, not as sent.
		assertEquals(position[0], nine.getLatitude() + "°");
		assertEquals(position[1], nine.getLongitude() + "°");
		// With eleven or more fields the tenth is the address and everything from the eleventh on,
		// commas included, becomes the ACC status.
		CarInfoManager eleven = handler.processData("{t,1,2,3,4,5,6,7,8,Some Road,on,extra}");
		assertEquals("Some Road", eleven.getCurLocal());
		assertEquals("on,extra", eleven.getAccStatus());
		// Eight fields are too few and give null.
		assertNull(handler.processData("{t,1,2,3,4,5,6,7}"));
	}

	@Test
	public void repliesWithABadFieldOrNoBodyLeaveTheLabels() throws Exception {
		CarDetailInfo detail = open("A12345");
		// The handler and network thread are private, so reflection feeds replies to them
		// directly, bypassing the server.
		Handler handler = ReflectionHelpers.getField(detail, "myHandler");
		NetworkThread thread = ReflectionHelpers.getField(detail, "networkThread");
		// An empty speed field and a reply with a type but no body must both be ignored.
		for (String reply : new String[] { "3&{t,39.98,116.31,,90,10,12000,50,12.6}", "3&" }) {
			thread.setReceivedData(reply);
			handler.handleMessage(Message.obtain(handler, Constants.DATA_READY));
		}
		// Speed still shows the opening 40, so neither bad reply reached the labels.
		assertEquals("0 4 0 ", text(detail, R.id.speedDigital));
	}

	@Test
	public void addSpacePadsToThreeDigits() throws Exception {
		CarDetailInfo.MyHandler handler = open("A12345").new MyHandler();
		// Shorter values get leading zeros and longer ones keep only their first three digits:
		// 1234 gives "1 2 3 ".
		assertEquals("0 0 7 ", handler.addSpace("7"));
		assertEquals("1 3 0 ", handler.addSpace("130"));
		assertEquals("1 2 3 ", handler.addSpace("1234"));
	}
}
