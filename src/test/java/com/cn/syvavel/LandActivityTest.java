/*
 * Tests LandActivity, the login screen, under Robolectric with the server rule. The tests cover
 * the server dialog's address checks and saving, user and car-number logins and the screen each
 * one opens, and the toasts for failed logins. They also cover the remembered password with auto
 * login, and the language picker that restarts the screen. Results are read back from the landInfo
 * shared preferences that the activity writes.
 */
package com.cn.syvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.cn.StandInServer;
import com.cn.beldania.CarDetailInfo;
import com.cn.jalsadex.R;
import com.cn.melvebex.CarList;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandActivityTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file the activity keeps its settings in; the tests read it to see
	 * what was saved.
	 */
	private final SharedPreferences landInfo = app.getSharedPreferences("landInfo", Context.MODE_PRIVATE);

	private LandActivity start() {
		// setup runs create, start and resume, so anything the screen does on start, such as auto
		// login, has already begun when this returns.
		return Robolectric.buildActivity(LandActivity.class).setup().get();
	}

	private static void type(LandActivity land, int id, String text) {
		((EditText) land.findViewById(id)).setText(text);
	}

	/** Logs in with the given fields and returns the started screen, or null with the toast shown. */
	private Intent logIn(LandActivity land, int typeId, String name, String password) throws Exception {
		// The type control picks user or car-number login before the fields are typed. Toasts are
		// reset so the wait below reacts only to this attempt.
		land.findViewById(typeId).performClick();
		type(land, R.id.username, name);
		type(land, R.id.password, password);
		ShadowToast.reset();
		land.findViewById(R.id.land).performClick();
		// The login ends either with the screen finishing (success) or with a toast (failure). In
		// the failure case no activity was started, so this returns null.
		StandInServer.waitFor(() -> land.isFinishing() || ShadowToast.shownToastCount() > 0);
		return shadowOf(land).getNextStartedActivity();
	}

	private String toast(int id) {
		return app.getString(id);
	}

	@Test
	public void serverDialogSetsAddressThatTheLogInCheckSaves() {
		LandActivity land = start();
		// Each entry is ip, port and expected toast. An empty ip or an empty port is refused at
		// login, and no port is saved.
		String[][] entries = { { "", "9123", toast(R.string.empty_ip) }, { "127.0.0.1", "", toast(R.string.empty_port) } };
		for (String[] entry : entries) {
			land.findViewById(R.id.setServer).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.ipAddress)).setText(entry[0]);
			((EditText) dialog.findViewById(R.id.port)).setText(entry[1]);
			dialog.findViewById(R.id.dialog_comfirm).performClick();
			// The login button, not the dialog's confirm, checks the address and shows the toast.
			land.findViewById(R.id.land).performClick();
			assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
			assertNull(landInfo.getString("port", null));
		}
		land.findViewById(R.id.setServer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog reopens with the ip typed last time, even though that attempt was refused for
		// its empty port.
		assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.ipAddress)).getText().toString());
		((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(server.port));
		dialog.findViewById(R.id.dialog_comfirm).performClick();
		land.findViewById(R.id.land).performClick();
		// Only the login click writes the ip and port into landInfo.
		assertEquals("127.0.0.1", landInfo.getString("ipAddress", null));
		assertEquals(String.valueOf(server.port), landInfo.getString("port", null));
		// A dialog shown alone with empty fields still closes on confirm, because the checks run
		// at login, not in the dialog.
		ServerSetDialog bare = new ServerSetDialog(land);
		bare.show();
		bare.findViewById(R.id.dialog_comfirm).performClick();
		assertFalse(bare.isShowing());
	}

	@Test
	public void userLogInOpensCarListWithTheUserName() throws Exception {
		server.pointAppAtServer(app);
		// The typed user name is passed on to CarList as the username extra.
		Intent next = logIn(start(), R.id.user_land, "demo", "123456");
		assertEquals(CarList.class.getName(), next.getComponent().getClassName());
		assertEquals("demo", next.getStringExtra("username"));
	}

	@Test
	public void failedLogInsGiveTheirToasts() throws Exception {
		server.pointAppAtServer(app);
		// Each row is name, password and expected toast. A wrong password and an unknown user give
		// the same toast, while each empty field has its own.
		String[][] tries = { { "demo", "wrong", toast(R.string.wrong_user_pass) },
				{ "nobody", "123456", toast(R.string.wrong_user_pass) }, { "", "123456", toast(R.string.empty_user) },
				{ "demo", "", toast(R.string.empty_pass) } };
		LandActivity land = start();
		for (String[] attempt : tries) {
			assertNull(logIn(land, R.id.user_land, attempt[0], attempt[1]));
			assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
		}
		// With the server stopped, the same valid login fails with the server error toast.
		server.stop();
		assertNull(logIn(land, R.id.user_land, "demo", "123456"));
		assertEquals(toast(R.string.server_wrong), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carNumberLogInOpensCarDetail() throws Exception {
		server.pointAppAtServer(app);
		LandActivity land = start();
		// The user's password is refused for a car number, which logs in with its own password.
		assertNull(logIn(land, R.id.carno_land, "A12345", "123456"));
		assertEquals(toast(R.string.wrong_user_pass), ShadowToast.getTextOfLatestToast());
		Intent next = logIn(land, R.id.carno_land, "A12345", "car123");
		assertEquals(CarDetailInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("A12345", next.getStringExtra("carInfo"));
		// A car-number login stores landType 1.
		assertEquals(1, landInfo.getInt("landType", 0));
	}

	@Test
	public void rememberedPasswordAndAutoLogInOnTheNextStart() throws Exception {
		server.pointAppAtServer(app);
		LandActivity first = start();
		// Ticking both boxes before a successful login saves both flags.
		first.findViewById(R.id.rem_password).performClick();
		first.findViewById(R.id.autoland).performClick();
		logIn(first, R.id.user_land, "demo", "123456");
		assertTrue(landInfo.getBoolean("remPass", false) && landInfo.getBoolean("autoLand", false));

		LandActivity next = start();
		// On the next start the saved password is filled in, and with auto login on the screen
		// logs in unasked and opens CarList for the saved user.
		assertEquals("123456", ((EditText) next.findViewById(R.id.password)).getText().toString());
		StandInServer.waitFor(next::isFinishing);
		Intent carList = shadowOf(next).getNextStartedActivity();
		assertEquals("demo", carList.getStringExtra("username"));

		// With auto login off, the saved user name is still filled in, but no screen is started.
		landInfo.edit().putBoolean("autoLand", false).commit();
		LandActivity third = start();
		assertEquals("demo", ((EditText) third.findViewById(R.id.username)).getText().toString());
		assertNull(shadowOf(third).getNextStartedActivity());
	}

	/** Picks a language from the list, as a tap on the language text offers it, and returns the restarted screen. */
	private LandActivity chooseLanguage(LandActivity land, int which, int checkedBefore) {
		land.findViewById(R.id.language_set).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// The checked row shows the current choice, 0 at first. Picking a row saves its index as
		// language_id, finishes the screen and hands back the intent that restarts it.
		assertEquals(checkedBefore, list.getListView().getCheckedItemPosition());
		shadowOf(list).clickOnItem(which);
		assertEquals(which, landInfo.getInt("language_id", -1));
		assertTrue(land.isFinishing());
		Intent restart = shadowOf(land).getNextStartedActivity();
		return Robolectric.buildActivity(LandActivity.class, restart).setup().get();
	}

	@Test
	public void languageChoiceRestartsTheScreenInThatLanguage() {
		// Index 1 gives Chinese text, 2 gives English and 0 follows the default locale. The last
		// step therefore sets the default to Simplified Chinese and restores it afterwards, so
		// other tests keep theirs.
		LandActivity chinese = chooseLanguage(start(), 1, 0);
		assertEquals("登录", ((Button) chinese.findViewById(R.id.land)).getText().toString());
		LandActivity english = chooseLanguage(chinese, 2, 1);
		assertEquals("Log in", ((Button) english.findViewById(R.id.land)).getText().toString());
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			LandActivity system = chooseLanguage(english, 0, 2);
			assertEquals("登录", ((Button) system.findViewById(R.id.land)).getText().toString());
		} finally {
			Locale.setDefault(before);
		}
	}
}
