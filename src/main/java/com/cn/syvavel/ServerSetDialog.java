/*
 * A dialog for entering the server IP address and port, prefilled from the values passed to the
 * constructor. Confirm reports the typed text to the OnConfirmClickListener, IP first and then
 * port, keeps it in the dialog's own fields and closes. Cancel closes without reporting anything.
 * No validation is done, so empty or non-numeric text is passed on as typed.
 */
package com.cn.syvavel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cn.jalsadex.R;

public class ServerSetDialog extends Dialog{
	private Button confirmButton,cancelButton;
	private EditText portSetEdit,ipAddressSetEdit;
	private OnConfirmClickListener confirmClickListener;
	private String ipAddress = null,port = null;
	
	public ServerSetDialog(Context context) {
		super(context);
	}
	
	public ServerSetDialog(Context context,OnConfirmClickListener confirmClickListener){
		super(context);
		this.confirmClickListener = confirmClickListener;
	}
	
	public ServerSetDialog(Context context,OnConfirmClickListener confirmClickListener,String ipAddress,String port) {
		super(context);
		this.confirmClickListener = confirmClickListener;
		this.ipAddress = ipAddress;
		this.port = port;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_server_set);
		
		ipAddressSetEdit = (EditText) findViewById(R.id.ipAddress);
		portSetEdit = (EditText) findViewById(R.id.port);
		confirmButton = (Button) findViewById(R.id.dialog_comfirm);
		cancelButton = (Button) findViewById(R.id.dialog_cancel);
		// Null values leave the fields empty, as with the shorter constructors.
		if (ipAddress != null) {
			ipAddressSetEdit.setText(ipAddress);
		}
		if (port != null) {
			portSetEdit.setText(port);
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without a listener, the confirmed text stays only in this dialog's fields.
				if (confirmClickListener != null) {
					confirmClickListener.getIPAddressText(ipAddressSetEdit.getText().toString());
					confirmClickListener.getPortText(portSetEdit.getText().toString());
				}
				ipAddress = ipAddressSetEdit.getText().toString();
				port = portSetEdit.getText().toString();
				dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();		
			}
		});
				
	}
	
	/**
	 * 接口定义
	 *
	 */
	public interface OnConfirmClickListener{
		/**
		 * Despite the get prefix, both methods receive the confirmed text rather than return it.
		 */
		public void getPortText(String portText);
		public void getIPAddressText(String ipAddress);
	}
}
