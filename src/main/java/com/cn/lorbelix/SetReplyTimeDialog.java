/*
 * Lets the user pick a reply date and a start-end time range, shows both in two text fields, and
 * on confirm forwards them to CarHistory. Tapping a field posts a message to myHandler, which
 * calls showDialog; onCreateDialog builds each dialog, and onPrepareDialog refreshes it from the
 * current fields before it is shown. Picked values come back through ondateSetListener and
 * timeBlankListener into the activity fields, and the text is rewritten from those fields.
 */
package com.cn.lorbelix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.cn.jalsadex.R;

public class SetReplyTimeDialog extends Activity {
	private Time time;
	/**
	 * Extras of the launching intent; the chosen values are written into this same bundle, so
	 * whatever the caller passed is forwarded along with them.
	 */
	private Bundle bundle;
	private EditText replyDateEdit;
	private EditText replyTimeEdit;
	private Button replySetSureButton;
	private Button replySetCancelButton;
	private int replyYear;
	/**
	 * Held 1-based (1 to 12), while DatePicker and Time count months from 0, so each hand-off adds
	 * or subtracts one.
	 */
	private int replyMonth;
	private int replyDay;
	/**
	 * Start and end of the range as 24-hour values, filled by timeBlankListener when the time
	 * dialog is confirmed.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	/**
	 * Serve both as Message.what codes for myHandler and as dialog ids for showDialog.
	 */
	private final int DATE_DIALOG = 0;
	private final int TIME_DIALOG = 1;
	private SetStartEndTime.SetTimeBlankListener timeBlankListener;
	private DatePickerDialog.OnDateSetListener ondateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			replyYear = year;
			// The picker reports months from 0, so a pick in March arrives as 2 and is stored as
			// 3.
			replyMonth = monthOfYear + 1;
			replyDay = dayOfMonth;
			updateDateDisplay();
		}
	};
	
	private DialogInterface.OnDismissListener myDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			// Runs after both confirm and cancel in SetStartEndTime; on confirm the listener has
			// already stored the new times, so the text shows them.
			updateTimeDisplay();
		}
	};
	
	private Handler myHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case DATE_DIALOG:
				showDialog(DATE_DIALOG);
				break;
			case TIME_DIALOG:
				showDialog(TIME_DIALOG);
				updateTimeDisplay();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reply_timeset);
		replyDateEdit = (EditText) findViewById(R.id.replyDate);
		replyTimeEdit = (EditText) findViewById(R.id.replyTimeBlank);
		replySetSureButton = (Button) findViewById(R.id.confirmTimeSet);
		replySetCancelButton = (Button) findViewById(R.id.cancelTimeSet);
		Intent intent  = this.getIntent();
		bundle = intent.getExtras();
		setDateTime();
		replyDateEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				if (replyDateEdit.equals(v)) {
					msg.what = DATE_DIALOG;
				}
				myHandler.sendMessage(msg);
			}
		});
		
		replyTimeEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				if (replyTimeEdit.equals(v)) {
					msg.what = TIME_DIALOG;
				}
				myHandler.sendMessage(msg);
			}
		});
		
		replySetSureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// Adds the seven chosen values to the incoming bundle, so CarHistory receives the
				// caller's extras plus these; finish then removes this screen.
				bundle.putInt("replyYear", replyYear);
				bundle.putInt("replyMonth", replyMonth);
				bundle.putInt("replyDay", replyDay);
				bundle.putInt("startHour", startHour);
				bundle.putInt("startMinute", startMinute);
				bundle.putInt("endHour", endHour);
				bundle.putInt("endMinute", endMinute);
				intent.setClass(SetReplyTimeDialog.this, CarHistory.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		
		replySetCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			// The stored month is turned back into the picker's 0-based month.
			dialog = new DatePickerDialog(this,
					ondateSetListener, 
					replyYear, replyMonth - 1, replyDay);
			break;
		case TIME_DIALOG:
			// Copies the confirmed times from the dialog into this activity's fields.
			timeBlankListener = new SetStartEndTime.SetTimeBlankListener() {
				
				@Override
				public void getStartTime(int startHour, int startMinute) {
					SetReplyTimeDialog.this.startHour = startHour;
					SetReplyTimeDialog.this.startMinute = startMinute;
				}
				
				@Override
				public void getEndTime(int endHour, int endMinute) {
					SetReplyTimeDialog.this.endHour = endHour;
					SetReplyTimeDialog.this.endMinute = endMinute;
				}
			};
			Dialog timeSetDialog = new SetStartEndTime(this,
					timeBlankListener, myDismissListener,
					startHour, startMinute,
					endHour, endMinute);
			timeSetDialog.setTitle(R.string.reply_time_set);
			dialog = timeSetDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG:
			((DatePickerDialog)dialog).updateDate(replyYear, replyMonth - 1, replyDay);
			break;
		case TIME_DIALOG:
			((SetStartEndTime)dialog).updateTime();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	public void setDateTime() {
		// Reads the clock in the device's current time zone; Time.month counts from 0, hence the
		// +1 below.
		String timeZone = Time.getCurrentTimezone();
		time = new Time(timeZone);
		time.setToNow();
		
		replyYear = time.year;
		replyMonth = time.month + 1;
		replyDay = time.monthDay;
		// Start and end both begin at the current minute, so the range starts with zero length.
		startHour = endHour = time.hour;
		startMinute = endMinute = time.minute;
		updateDateDisplay();
		updateTimeDisplay();
	}
	
	public void updateDateDisplay() {
		// Writes year-month-day with month and day padded to two digits, e.g. month 3 and day 7
		// give -03-07.
		replyDateEdit.setText(new StringBuilder().append(replyYear)
                .append("-").append((replyMonth < 10) ? "0" +
                		replyMonth : replyMonth)
                .append("-").append((replyDay < 10) ? "0" + replyDay : replyDay));
	}
	
	public void updateTimeDisplay() {
		// Writes HH:MM-HH:MM with each part padded to two digits, e.g. start 9:05 and end 14:30
		// give 09:05-14:30.
		replyTimeEdit.setText(new StringBuilder().append((startHour < 10) ? "0" + startHour :
			startHour).append(":").append((startMinute < 10) ? "0" + startMinute : 
				startMinute).append("-").append((endHour < 10) ? "0" + endHour : 
					endHour).append(":").append((endMinute < 10) ? "0" + endMinute : endMinute));
	}
}
