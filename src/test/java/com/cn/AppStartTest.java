/*
 * Checks app start-up under Robolectric: the application object holds a map manager even though
 * the key check failed, and the launcher activity is LandActivity, which fills its form from saved
 * log-in preferences and shows all its controls.
 */
package com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.cn.jalsadex.R;
import com.cn.lorrivex.BaiduMapApiApp;
import com.cn.syvavel.LandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensLoginFilledFromSavedInfo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof BaiduMapApiApp);
		assertNotNull(((BaiduMapApiApp) app).mBMapMan);
		// there is no map key: the key check refuses, and the app keeps that
		assertFalse(((BaiduMapApiApp) app).m_bKeyRight);
		// The preferences are written before the activity is built because the form reads them
		// during setup; commit makes the write synchronous.
		app.getSharedPreferences("landInfo", Context.MODE_PRIVATE).edit()
				.putString("username", "demo").putInt("landType", 1).commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the manifest's launch intent rather than named, so the
		// test also proves which activity the manifest launches.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		assertEquals(LandActivity.class, launcher);
		Activity land = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals("demo", ((EditText) land.findViewById(R.id.username)).getText().toString());
		// The saved landType of 1 is expected to check the car-number log-in button.
		assertTrue(((RadioButton) land.findViewById(R.id.carno_land)).isChecked());
		for (int id : new int[] { R.id.password, R.id.rem_password, R.id.autoland, R.id.land,
				R.id.setServer, R.id.language_set, R.id.land_type, R.id.user_land }) {
			assertNotNull(land.findViewById(id));
		}
	}
}
