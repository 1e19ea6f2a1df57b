/*
 * Tests how NetworkThread reacts to a lost server and a lost network. The first test opens the car
 * list while the server is down, waits for the disconnect code on the list's handler, restarts the
 * server, then waits for the connect code and a filled list. The second marks every network down,
 * checks that the thread reports the network unavailable, and once Wi-Fi returns expects code 1
 * and a cleared run flag.
 */
package com.cn.jalriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ExpandableListView;

import com.cn.StandInServer;
import com.cn.jalsadex.R;
import com.cn.melvebex.CarList;
import com.cn.sellara.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkThreadTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void reconnectsToTheSetServerAndCarListAsksAgain() throws Exception {
		server.pointAppAtServer(app);
		// Stopping after pointing keeps the saved port, so the later start() serves at the address
		// the app already uses.
		server.stop();
		// The codes the thread sends after resume() stay queued on the unrun main looper, where the
		// test can see them
		ActivityController<CarList> controller = Robolectric.buildActivity(CarList.class,
				new Intent().putExtra("username", "demo")).create().start().resume();
		CarList list = controller.get();
		Handler handler = ReflectionHelpers.getField(list, "myHandler");
		// Plain sleeps are used here, not waitFor, so the main looper never runs and the codes
		// stay queued where hasMessages can see them.
		long end = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(Constants.netDisconnect) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(handler.hasMessages(Constants.netDisconnect));

		server.start();
		// The second wait gets its own ten seconds beyond the first deadline.
		while (!handler.hasMessages(Constants.netConnect) && System.currentTimeMillis() < end + 10000) {
			Thread.sleep(20);
		}
		assertTrue(handler.hasMessages(Constants.netConnect));
		// The list is made visible and the looper pumped until an adapter appears; the server's
		// list has two groups.
		controller.visible();
		ExpandableListView view = list.findViewById(R.id.expandableListView);
		StandInServer.waitFor(() -> view.getExpandableListAdapter() != null);
		assertEquals(2, view.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void networkDownWaitsForTheNetworkToComeBack() throws Exception {
		server.pointAppAtServer(app);
		List<Integer> codes = new ArrayList<Integer>();
		// Records every code the thread sends, in order, without acting on any.
		Handler recorder = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			// Every network type is marked disconnected so that the thread finds no usable
			// network.
			shadowOf(manager).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		NetworkThread thread = new NetworkThread(app, recorder, 3);
		// The data to send and the run flag are set before the thread starts.
		thread.setSend("A12345,2026/3/7 8:00".getBytes());
		thread.setRunFlag(true);
		server.stop();
		new Thread(thread).start();
		StandInServer.waitFor(() -> codes.contains(Constants.netUnAvailable));

		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		StandInServer.waitFor(() -> codes.contains(1));
		// The recorded codes must be exactly 2 then 1, so the outage is reported once while the
		// thread waits.
		assertEquals(List.of(2, 1), codes);
		// The run flag is cleared once the thread has finished.
		assertTrue(!thread.getRunFlag());
	}
}
