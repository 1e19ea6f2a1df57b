/*
 * Dialog with two 24-hour time pickers for a start and an end time. Both constructors store the
 * listeners; the longer one also seeds the four times, which otherwise stay 0 and show as 00:00.
 * onCreate inflates the layout, loads the seeded times into the pickers and attaches the dismiss
 * listener. Confirm reports both picked times through SetTimeBlankListener and then dismisses,
 * while cancel only dismisses, so the dismiss listener runs in both cases.
 */
package com.cn.lorbelix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.cn.jalsadex.R;

public class SetStartEndTime extends Dialog {
	private TimePicker startTimePicker;
	private TimePicker endTimePicker;
	private Button confirmButton;
	private Button cancelButton;
	private SetTimeBlankListener timeBlankListener;
	private DialogInterface.OnDismissListener myDismissListener;
	/**
	 * Times the pickers are loaded with; only the constructor assigns them.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	
	public SetStartEndTime(Context context,
			SetTimeBlankListener listener,
			DialogInterface.OnDismissListener dismissListener) {
		super(context);
		this.timeBlankListener = listener;
		this.myDismissListener = dismissListener;
	}
	    
	public SetStartEndTime(Context context,
			SetTimeBlankListener listener,
			DialogInterface.OnDismissListener dismissListener,
			int startHour,
			int startMinute,
			int endHour,
			int endMinute) {
		super(context);
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.myDismissListener = dismissListener;
		this.timeBlankListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_time_blankset);
		startTimePicker = (TimePicker) findViewById(R.id.startTime);
		endTimePicker = (TimePicker) findViewById(R.id.endTime);
		confirmButton = (Button) findViewById(R.id.confirmTime);
		cancelButton = (Button) findViewById(R.id.cancelTime);
		
		startTimePicker.setIs24HourView(true);
		endTimePicker.setIs24HourView(true);
		updateTime();
		// Fires on each dismissal, whether from confirm or cancel.
		this.setOnDismissListener(myDismissListener);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// End is reported before start, and both before dismiss, so the owner's fields
				// already hold the new times when its dismiss listener runs.
				timeBlankListener.getEndTime(endTimePicker.getCurrentHour(),
						endTimePicker.getCurrentMinute());
				
				timeBlankListener.getStartTime(startTimePicker.getCurrentHour(),
						startTimePicker.getCurrentMinute());
				SetStartEndTime.this.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetStartEndTime.this.dismiss();
			}
		});
	}
	
	/**
	 * Needs onCreate to have run first, since the picker fields are assigned there.
	 */
	public void updateTime() {
		startTimePicker.setCurrentHour(startHour);
		startTimePicker.setCurrentMinute(startMinute);
		endTimePicker.setCurrentHour(endHour);
		endTimePicker.setCurrentMinute(endMinute);
	}
	
	/**
	 * Owner callback; each method receives an hour from 0 to 23 and a minute from 0 to 59, read
	 * from the 24-hour pickers.
	 */
	public interface SetTimeBlankListener {
		public void getStartTime(int startHour, int startMinute);
		public void getEndTime(int endHour, int endMinute);
	}
}
