/*
 * Drives the CarList activity against the server rule. open starts the activity with a user name
 * and waits until the expandable list has an adapter. The tests then check group and car rows, the
 * detail screen a car tap opens, the reload after a restart and the exit dialog. They also check
 * the parsing in groupData and the CarListAdapter field getters, which need no running activity.
 */
package com.cn.melvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.StandInServer;
import com.cn.beldania.CarDetailInfo;
import com.cn.jalsadex.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarListTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<CarList> controller;

	private CarList open(String user) throws Exception {
		// The app must point at the server before setup, because the activity asks for its list
		// while being set up.
		server.pointAppAtServer(app);
		controller = Robolectric.buildActivity(CarList.class, new Intent().putExtra("username", user)).setup();
		CarList list = controller.get();
		ExpandableListView view = list.findViewById(R.id.expandableListView);
		// The list arrives asynchronously, so the wait polls until some adapter has been set.
		StandInServer.waitFor(() -> view.getExpandableListAdapter() != null);
		return list;
	}

	private static int drawableOf(View view, int id) {
		// Icons are compared by the resource id the ImageView's drawable was made from, read
		// through Robolectric's shadow.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void groupsAndCarsShowStateAndAddress() throws Exception {
		CarList list = open("demo");
		ExpandableListView view = list.findViewById(R.id.expandableListView);
		CarListAdapter adapter = (CarListAdapter) view.getExpandableListAdapter();
		// The demo user has two groups, and the first holds two cars.
		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		View group = adapter.getGroupView(1, true, null, view);
		assertEquals("Tianjin", ((TextView) group.findViewById(R.id.group_name)).getText().toString());
		// The group is drawn as expanded (the true argument), and an expanded group shows the
		// selected group icon.
		assertEquals(R.drawable.ic_group_selected, drawableOf(group, R.id.group_image));

		// Each row is {group, child, icon, text colour}. An online car gets its own icon and
		// colour, while the offline and scrapped cars share the offline colour and differ only in
		// icon.
		int[][] expected = { { 0, 0, R.drawable.ic_car_online, R.color.online_text },
				{ 0, 1, R.drawable.ic_car_offine, R.color.offline_text },
				{ 1, 0, R.drawable.ic_car_scrap, R.color.offline_text } };
		String[] names = { "A12345", "B67890", "C24680" };
		// The second car has an empty address, and its row shows empty text.
		String[] addresses = { "Zhongguancun Street Haidian Beijing", "", "Binhai New Area Tianjin" };
		for (int i = 0; i < expected.length; i++) {
			View child = adapter.getChildView(expected[i][0], expected[i][1], false, null, view);
			TextView name = child.findViewById(R.id.child_name);
			assertEquals(names[i], name.getText().toString());
			assertEquals(app.getColor(expected[i][3]), name.getCurrentTextColor());
			assertEquals(expected[i][2], drawableOf(child, R.id.child_image));
			assertEquals(addresses[i], ((TextView) child.findViewById(R.id.child_address)).getText().toString());
		}
		// A second user opened in the same test sees one group of three cars, so the list depends
		// on the username extra.
		ExpandableListView fleet = open("fleet").findViewById(R.id.expandableListView);
		assertEquals(1, fleet.getExpandableListAdapter().getGroupCount());
		assertEquals(3, fleet.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void carClickOpensDetailAndBackAsksToExit() throws Exception {
		CarList list = open("demo");
		ExpandableListView view = list.findViewById(R.id.expandableListView);
		view.expandGroup(0);
		// With group 0 expanded, flat position 0 is the group header, so position 1 is that
		// group's first car, A12345.
		view.performItemClick(null, 1, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(CarDetailInfo.class.getName(), detail.getComponent().getClassName());
		assertEquals("A12345", detail.getStringExtra("carInfo"));
		// The detail screen gets the car name as carInfo and, under SIMNO, the same text the row
		// shows as its address.
		assertEquals("Zhongguancun Street Haidian Beijing", detail.getStringExtra("SIMNO"));
		ExpandableListAdapter shown = view.getExpandableListAdapter();
		// Stopping and restarting must fetch the list again, and the wait passes only once a new
		// adapter replaces the one captured here.
		controller.pause().stop().restart().resume();
		StandInServer.waitFor(() -> view.getExpandableListAdapter() != shown);

		// Back is sent as a down/up pair; it must show a dialog instead of finishing the activity.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The on-screen back button shows the same exit prompt, and the activity finishes only
		// after confirming and letting the main looper run.
		list.findViewById(R.id.carlist_back).performClick();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.exit_promote), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void groupDataSplitsTheGroupNamesAndEachGroupsCars() {
		CarList list = new CarList();
		// The text is split into its bracketed parts: the first part holds the comma-joined group
		// names, and each later part holds one group's cars. A single group, as in {[G],[a&1&x]},
		// gives two parts.
		assertArrayEquals(new String[] { "G1,G2", "a&1&x,b&0&y", "c&2&z" },
				list.groupData("{[G1,G2],[a&1&x,b&0&y],[c&2&z]}"));
		assertArrayEquals(new String[] { "G", "a&1&x" }, list.groupData("{[G],[a&1&x]}"));
	}

	@Test
	public void adapterReadsNameStateAndAddressFields() {
		// Each car is name&state&address split on '&', so "M&2" still yields state 2 but gives
		// null for its address. getChildSIM reads the same third field as the address.
		CarListAdapter adapter = new CarListAdapter(new String[] { "G" },
				new String[][] { { "N&1&S", "M&2" } }, app);
		assertEquals("N", adapter.getChildName(0, 0));
		assertEquals(1, adapter.getChildState(0, 0));
		assertEquals("S", adapter.getChildAddress(0, 0));
		assertEquals("S", adapter.getChildSIM(0, 0));
		assertEquals(2, adapter.getChildState(0, 1));
		assertNull(adapter.getChildAddress(0, 1));
		assertNull(adapter.getChildSIM(0, 1));
	}
}
