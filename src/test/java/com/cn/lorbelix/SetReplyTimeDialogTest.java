/*
 * Tests the window that picks a replay date and time range. openFromDetail() reaches it as a user
 * does, through the history row of the detail screen; the tests then drive its date picker and its
 * two-picker time dialog, check that confirming starts CarHistory with the chosen values, and that
 * cancelling changes nothing and starts nothing.
 */
package com.cn.lorbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cn.StandInServer;
import com.cn.beldania.CarDetailInfo;
import com.cn.jalsadex.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetReplyTimeDialogTest {
	@Rule
	public StandInServer server = new StandInServer();

	/** Opens the window as the detail screen does, from its history row. */
	private SetReplyTimeDialog openFromDetail() throws Exception {
		server.pointAppAtServer(RuntimeEnvironment.getApplication());
		CarDetailInfo detail = Robolectric.buildActivity(CarDetailInfo.class,
				new Intent().putExtra("carInfo", "A12345")).setup().get();
		TextView latitude = detail.findViewById(R.id.latitude);
		// Waiting for the latitude label makes sure the first reply has arrived before the history
		// row is used.
		StandInServer.waitFor(() -> latitude.getText().length() > 0);
		detail.findViewById(R.id.historyRecordLayout).performClick();
		// Robolectric only records the started intent, so it is built into a real activity here.
		Intent window = shadowOf(detail).getNextStartedActivity();
		assertEquals(SetReplyTimeDialog.class.getName(), window.getComponent().getClassName());
		return Robolectric.buildActivity(SetReplyTimeDialog.class, window).setup().get();
	}

	private static String text(SetReplyTimeDialog window, int id) {
		return ((EditText) window.findViewById(id)).getText().toString();
	}

	@Test
	public void pickedDateAndTimesOpenTheReplay() throws Exception {
		SetReplyTimeDialog window = openFromDetail();
		window.findViewById(R.id.replyDate).performClick();
		// idle() lets the click's posted work show the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March, shown as 03 and passed on as 3.
		date.updateDate(2026, 2, 7);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The field shows year-month-day with zero padding.
		assertEquals("2026-03-07", text(window, R.id.replyDate));

		window.findViewById(R.id.replyTimeBlank).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog times = ShadowDialog.getLatestDialog();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(8);
		((TimePicker) times.findViewById(R.id.startTime)).setMinute(5);
		((TimePicker) times.findViewById(R.id.endTime)).setHour(17);
		((TimePicker) times.findViewById(R.id.endTime)).setMinute(30);
		// Confirm reads both pickers and writes the range as HH:mm-HH:mm.
		times.findViewById(R.id.confirmTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("08:05-17:30", text(window, R.id.replyTimeBlank));

		window.findViewById(R.id.confirmTimeSet).performClick();
		// Confirming starts CarHistory with the car number from the detail screen and the date and
		// times as ints, the month counted from 1.
		Intent replay = shadowOf(window).getNextStartedActivity();
		assertEquals(CarHistory.class.getName(), replay.getComponent().getClassName());
		Bundle extras = replay.getExtras();
		assertEquals("A12345", extras.getString("carInfo"));
		int[] expected = { 2026, 3, 7, 8, 5, 17, 30 };
		String[] keys = { "replyYear", "replyMonth", "replyDay", "startHour", "startMinute", "endHour", "endMinute" };
		for (int i = 0; i < keys.length; i++) {
			// The default -1 makes a missing key fail rather than read as 0.
			assertEquals(keys[i], expected[i], extras.getInt(keys[i], -1));
		}
		// The window finishes itself after starting the replay.
		assertTrue(window.isFinishing());
	}

	@Test
	public void cancelledTimesKeepTheFieldAndCancelCloses() throws Exception {
		SetReplyTimeDialog window = openFromDetail();
		String before = text(window, R.id.replyTimeBlank);
		window.findViewById(R.id.replyTimeBlank).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog times = ShadowDialog.getLatestDialog();
		((TimePicker) times.findViewById(R.id.startTime)).setHour(3);
		// Cancel closes the time dialog without reading the changed start hour, so the field keeps
		// its earlier text.
		times.findViewById(R.id.cancelTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, text(window, R.id.replyTimeBlank));

		// Cancel on the window itself finishes it and starts no replay.
		window.findViewById(R.id.cancelTimeSet).performClick();
		assertTrue(window.isFinishing());
		assertNull(shadowOf(window).getNextStartedActivity());
	}
}
