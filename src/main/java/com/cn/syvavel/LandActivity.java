/*
 * Shows the login screen, restores saved credentials, server address, login mode and language from
 * the "landInfo" preferences, and logs in over a TCP socket. A login starts with
 * showDialog(PROGRESS_DIALOG). onPrepareDialog then shows a spinner and starts a NetworkThread,
 * which checks the input, connects, asks the server for the expected password and compares it with
 * the typed one. The thread reports each outcome as a message code to MyHandler on the UI thread.
 * MyHandler shows a toast or opens the next screen, and always dismisses the spinner. Listeners
 * and the thread share one preferences editor and commit every change at once.
 */
package com.cn.syvavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melvebex.CarList;
import com.cn.jalsadex.R;
import com.cn.beldania.CarDetailInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class LandActivity extends Activity {
	
	private SharedPreferences.Editor editor = null;
	private EditText usernameEdit = null,passwordEdit = null;
	//复选框:记住密码、自动登录
	private CheckBox remPassword = null,autoLand= null;	
	private Button landButton = null,serverSetButton = null;
	private TextView languageText = null;
	private RadioGroup landTypeRadio = null;	
	private String ipAddress,port;
	private ProgressDialog progressDialog;
	private NetworkThread progressThread;
	private Socket client;
	private Handler handler;
	private int landType = 0;		//登录方式,0：用户登录，1：车牌登录
	
	
	//1：无网络	
	//3：配置错误
	//4：服务器异常
	private final int LAND_SUCCESSED = 0,CONN_UNAVAILABLE = 1,
				PROGRESS_DIALOG = 2,CONN_DISABLE =3,SERVER_WRONG = 4,
				EMPTY_PASS = 5,EMPTY_USER = 6,WRONG_USER_PASS = 7,
				LAND_TIMEOUT = 8;
	//连接和等待服务器应答的最长时间（毫秒）
	private static final int LAND_TIMEOUT_MS = 10000;
	/**
	 * Preferences are read and the locale is switched before setContentView, so the layout
	 * inflates in the chosen language. The radio buttons and checkboxes are set before their
	 * listeners are registered. Because of that, restoring state neither clears the restored
	 * username nor writes the flags back. Auto-login runs only when both remember-password and
	 * auto-login were saved and serverAddressCheck passes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedPreferences = getSharedPreferences("landInfo", MODE_PRIVATE);
		String username = sharedPreferences.getString("username",null);
		String password = sharedPreferences.getString("password", null);
		boolean remPassFlag = sharedPreferences.getBoolean("remPass", false);
		boolean autoLandFlag = sharedPreferences.getBoolean("autoLand", false);
		ipAddress = sharedPreferences.getString("ipAddress", "");
		port = sharedPreferences.getString("port", "");
		// Defaults to 0, so a first start opens in user-login mode.
		landType = sharedPreferences.getInt("landType", 0);
		int language_id = sharedPreferences.getInt("language_id", 0);		
		switchLanguage(language_id);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_land);				
		usernameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.password);
		remPassword = (CheckBox) findViewById(R.id.rem_password);
		autoLand = (CheckBox) findViewById(R.id.autoland);
		landButton = (Button) findViewById(R.id.land);
		serverSetButton = (Button) findViewById(R.id.setServer);
		languageText = (TextView) findViewById(R.id.language_set);
		landTypeRadio = (RadioGroup) findViewById(R.id.land_type);
				
		if(landType == 0){
			RadioButton userLand = (RadioButton) findViewById(R.id.user_land);
			userLand.setChecked(true);
		}
		if (landType ==1) {
			RadioButton carNoLand = (RadioButton) findViewById(R.id.carno_land);
			carNoLand.setChecked(true);
		}
		usernameEdit.setText(username);
		// The login thread that auto-login starts reports through handler and saves through editor.
		editor = sharedPreferences.edit();
		handler = new MyHandler();
		if(remPassFlag){
			passwordEdit.setText(password);
			//将复选框置为true,开启记住密码功能
			remPassword.setChecked(true);
			if(autoLandFlag){
				//将复选框置为true，开启自动登录功能
				autoLand.setChecked(true);
				//如果自动登录复选框被选中，同时勾选记住密码
				//那么当程序启动执行onCreate方法时，就会直接执行登录
				if (serverAddressCheck()) {
					showDialog(PROGRESS_DIALOG);
				}	
			}					
		}
		landButton.setOnClickListener(landListener);
		serverSetButton.setOnClickListener(serverSetListener);
		remPassword.setOnCheckedChangeListener(remPassListener);
		autoLand.setOnCheckedChangeListener(autoLandListener);
		languageText.setOnClickListener(languageSetListener);
		landTypeRadio.setOnCheckedChangeListener(landTypeChangeListener);
		
	
		super.onCreate(savedInstanceState);
	}
	
	
	private RadioGroup.OnCheckedChangeListener landTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Switching mode clears both fields, swaps the hint between car number and username,
			// and saves the mode at once so the next launch reopens in it. An id matching neither
			// button leaves landType unchanged but still commits it.
			if (checkedId==R.id.carno_land) {
				usernameEdit.setText(null);
				passwordEdit.setText(null);			
				usernameEdit.setHint(R.string.input_carno);
				landType = 1;
			}
			if (checkedId==R.id.user_land) {
				usernameEdit.setText(null);
				passwordEdit.setText(null);	
				usernameEdit.setHint(R.string.username);
				landType = 0;
			}
			
			editor.putInt("landType", landType);
			editor.commit();
		}
	};
	/**
	 * 注册登录按钮监听事件
	 */
	private View.OnClickListener landListener = new View.OnClickListener() {
		// Nothing is sent here; the actual login starts in onPrepareDialog once the dialog is
		// shown.
		public void onClick(View v) {
			//检查服务器地址是否正确
			if(serverAddressCheck()){
				LandActivity.this.showDialog(PROGRESS_DIALOG);
			}
	
		}
	};
	
	/**
	 * 注册Dialog监听事件
	 */
	private View.OnClickListener serverSetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//回调函数
			ServerSetDialog.OnConfirmClickListener listener = new ServerSetDialog.OnConfirmClickListener() {
				@Override
				public void getPortText(String portEditText) {
					port = portEditText;				
				}						
				@Override
				public void getIPAddressText(String ipAddressEditText) {
					ipAddress = ipAddressEditText;
				}
			};
			ServerSetDialog serverSetDialog = new ServerSetDialog(LandActivity.this,listener,ipAddress,port);
			serverSetDialog.setTitle(R.string.serverset_promote);
			serverSetDialog.show();			
		}
	};
	
	/**
	 * 语言设置句柄
	 */
	private View.OnClickListener languageSetListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Reads the saved language index so the dialog preselects it; the index chosen is the
			// one switchLanguage maps to a locale.
			SharedPreferences sharedPreferences = getSharedPreferences("landInfo", MODE_PRIVATE);
			int language_id = sharedPreferences.getInt("language_id", 0);
			new AlertDialog.Builder(LandActivity.this)
			.setSingleChoiceItems(R.array.languages_set, language_id, dialogClickListener)					
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	};
	/**
	 * Dialog单选框，点击监听事件
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {			
			// The choice is committed before restart so the new instance reads it in onCreate and
			// applies it through switchLanguage.
			editor.putInt("language_id", which);
			editor.commit();			
			//对话框消失
			dialog.dismiss();
			//重新启动程序
			restart();
			System.out.println("language_id" +which);
		}
	};
	
	
	/**
	 * 程序重启
	 */
	public void restart(){
		// Finishes this instance and starts a fresh one, so the whole layout is inflated again
		// under the new locale.
		finish();
		Intent intent = new Intent(this,LandActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//退出应用程序
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			android.os.Process.killProcess(android.os.Process.myPid()); 
			System.exit(0);
		}
		return false;
	}	
	
	/**
	 * 语言切换
	 * @param languageId
	 */
	public void switchLanguage(int languageId){
		Configuration config = this.getResources().getConfiguration();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// An id other than 0, 1 or 2 keeps the current locale but still reapplies the
		// configuration.
		switch (languageId) {
		//跟随系统 
		case 0:
			config.locale = Locale.getDefault();
			break;
		//中文
		case 1:
			config.locale = Locale.CHINA;
			break;
		//英文
		case 2:
			config.locale = Locale.ENGLISH;
			break;
		}
		System.out.println(languageId+"local:"+config.locale);
		this.getResources().updateConfiguration(config, dm);
	}
	
	@Override
	protected void onDestroy() {
		Log.i("LandActivity", "onDestory");
		// Only drops the reference; the socket the login thread opens is closed in that thread's
		// own finally block.
		if(client != null){
			client = null;
		}
		super.onDestroy();
	}
	//复选框监听事件，记住密码按钮状态
	private CompoundButton.OnCheckedChangeListener remPassListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {						
			// Saved on every toggle; on the next start this flag decides whether the saved
			// password is filled in.
			if(isChecked)
				editor.putBoolean("remPass", true);
			else 
				editor.putBoolean("remPass", false);
			editor.commit();
		}
	};
	//复选框监听事件:自动登录按钮状态
	private CompoundButton.OnCheckedChangeListener autoLandListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saved on every toggle; onCreate honours it only when remember-password is also
			// saved.
			if(isChecked)
				editor.putBoolean("autoLand",true);
			else 
				editor.putBoolean("autoLand", false);
			editor.commit();
		}
	};

	//showDialog()调用该方法进行Dialog的创建
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this only the first time an id is shown, so later showDialog calls
		// reuse the same ProgressDialog.
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);			
			break;

		default:
			break;
		}
		return progressDialog;
	}
	
	//在Create方法之后需要调用onPrepareDialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Unlike onCreateDialog, this runs on every showDialog, so each login attempt starts a new
		// NetworkThread. The client passed in only seeds the thread's field, which run replaces
		// with a new Socket.
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.landing));
			progressDialog.show();		
			progressThread = new NetworkThread(client);
			progressThread.start();			
			break;
		}		
		super.onPrepareDialog(id, dialog);
	}
	

	/**
	 * Returns false with a toast if the IP or the port is empty. The IP is checked first, so only
	 * one toast appears: an IP that is set with an empty port gives the empty-port toast. When
	 * both are set it saves them, so values entered in ServerSetDialog survive restarts. The port
	 * is not parsed here.
	 */
	public boolean serverAddressCheck(){
		//检查服务器地址输入端是否输入为空
		boolean portCheckFlag = true;
		if(ipAddress == null || ipAddress.length()==0 || port == null || port.length() == 0){
			if (ipAddress == null || ipAddress.length() == 0) {
				Toast.makeText(LandActivity.this, R.string.empty_ip,Toast.LENGTH_LONG).show();
				portCheckFlag = false;
			}
			else {
				if (port == null || port.length() == 0 ) {
					Toast.makeText(LandActivity.this, R.string.empty_port,Toast.LENGTH_LONG).show();	
					portCheckFlag = false;
				}
			}
		}else {
			//当输入框中服务器地址或端口号改变时，将改变的值重新赋值到SharedPreferences中
			//将新输入的ipAddress和port写进sharedPerferences中
			if(editor != null){
				editor.putString("ipAddress", ipAddress);
				editor.putString("port", port);
				editor.commit();
			}
		}
		return portCheckFlag;
	}
	private class NetworkThread extends Thread{
		Socket socket;
		com.cn.jalriro.Message messageManager = new com.cn.jalriro.Message();
		public NetworkThread(Socket socket){
			this.socket = socket;
		}
		@Override
		public void run(){
			//获取输入框的内容
			String username = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			//检查用户名和密码能否为空。当不为空时返回为不为空
			if(checkUserPassEmpty(username,password)){
				try {				
					//检查网络是否可用
					//当不可用是返回提示网络不可用
					if(isNetworkAvailable()){
						//连接服务器
						socket = new Socket();
						// Integer.valueOf throws on a non-numeric port, and an out-of-range port
						// makes InetSocketAddress throw; both reach the generic catch as
						// SERVER_WRONG. Connect waits at most LAND_TIMEOUT_MS, and setSoTimeout
						// bounds each read the same way, so a silent server gives LAND_TIMEOUT.
						socket.connect(new InetSocketAddress(ipAddress,Integer.valueOf(port)), LAND_TIMEOUT_MS);
						socket.setSoTimeout(LAND_TIMEOUT_MS);
						//用户登陆
						OutputStream outputStream = socket.getOutputStream();
						//获取服务器消息
						InputStream inputStream = socket.getInputStream();
						// User login sends message type 1 with the username bytes in the platform
						// default charset. The reply, minus its first two characters, is compared
						// with the typed password. A reply shorter than two characters makes
						// substring throw, which reports SERVER_WRONG.
						if(landType == 0){
							messageManager.sendMessage(outputStream, 1, username.getBytes());
							String realPass = messageManager.getMessage(inputStream).substring(2);
							//对密码进行判断，当密码正确时
							if(password.equals(realPass)){
								handler.sendEmptyMessage(LAND_SUCCESSED);
								// Credentials are saved only after a match, so remember-password
								// restores the last successful login.
								editor.putString("username", username);
								editor.putString("password", password);
								editor.commit();
							}
							else {	
								handler.sendEmptyMessage(WRONG_USER_PASS);
							}
						}
						// Car-number login is the same exchange, using message type 6.
						if(landType == 1){
							messageManager.sendMessage(outputStream, 6, username.getBytes());
							String realPass = messageManager.getMessage(inputStream).substring(2);
							//对密码进行判断，当密码正确时
							if(password.equals(realPass)){
								handler.sendEmptyMessage(LAND_SUCCESSED);
								editor.putString("username", username);
								editor.putString("password", password);
								editor.commit();
							}
							else {	
								handler.sendEmptyMessage(WRONG_USER_PASS);
							}
						}						
					}else {
						//提示网络不可用
						handler.sendEmptyMessage(CONN_UNAVAILABLE);
					}
				} catch (SocketTimeoutException e) {
					//提示登录超时
					handler.sendEmptyMessage(LAND_TIMEOUT);
				} catch (Exception e) {
					//提示服务器异常
					handler.sendEmptyMessage(SERVER_WRONG);
					e.printStackTrace();				
				} finally {
					// Runs on every path, including failures after connect, and closes whatever
					// socket the field holds.
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
			super.run();

		}
		
		/**
		 * 检查用户名和密码是否为空
		 * 当用户名和密码不为空时，返回true。否则返回false
		 * @param username
		 * @param password
		 * @return
		 */
		public boolean checkUserPassEmpty(String username, String password){
			// The username is checked first, so with both fields empty only EMPTY_USER is posted.
			// Either code also makes MyHandler dismiss the spinner.
			boolean userPassExistence = false;
			if (username == null || username.length() == 0) {
				handler.sendEmptyMessage(EMPTY_USER);
			} else {			
				if (password == null || password.length() == 0) {
					handler.sendEmptyMessage(EMPTY_PASS);
				}
				else{
					userPassExistence = true;
				}
			} 
			return userPassExistence;
		}
	}
	/**
	 * 检测网络是否可用
	 * @return
	 */	
	public boolean isNetworkAvailable() {
		//获得管理连接的一个网络的服务
		ConnectivityManager connectivityManager  
	    = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// 如果管理器为空，提示网络不可用
	    if (connectivityManager == null) {
	        // A missing manager posts CONN_UNAVAILABLE here and falls through to return false.
	        handler.sendEmptyMessage(CONN_UNAVAILABLE);
	    } else {
	    	//获得网络信息数组
	        NetworkInfo[] networkInfos = connectivityManager
	                    .getAllNetworkInfo();
	        if (networkInfos != null) {
	            for (int i = 0; i < networkInfos.length; i++) {
	            	//判断网络是否连接
	                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }   
	 }
	 return false;
	}
	
	
	//处理登录线程发来的消息并更新界面
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			
			// Runs on the UI thread because the handler was created there in onCreate, so it can
			// touch views and start activities.
			switch (msg.what) {
			case LAND_SUCCESSED:
				progressDialog.setMessage(getResources().getString(R.string.land_success));
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// User login opens CarList with the typed text as "username"; car-number login
				// opens CarDetailInfo with it as "carInfo".
				if (landType ==0) {
					bundle.putString("username", usernameEdit.getText().toString());
					intent.setClass(LandActivity.this, CarList.class);
				}
				if (landType == 1) {
					bundle.putString("carInfo", usernameEdit.getText().toString());
					intent.setClass(LandActivity.this, CarDetailInfo.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing removes the login screen, so back from the next screen does not return
				// to it.
				finish();
				Log.i("LandActivity", "finished");
				break;
			case CONN_UNAVAILABLE:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.net_unavailable), Toast.LENGTH_SHORT).show();
				break;
			case CONN_DISABLE:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.config_error), Toast.LENGTH_SHORT).show();
				break;
			case SERVER_WRONG:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.server_wrong), Toast.LENGTH_SHORT).show();
				break;
			case EMPTY_PASS:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.empty_pass), Toast.LENGTH_SHORT).show();
				break;
			case EMPTY_USER:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.empty_user), Toast.LENGTH_SHORT).show();
				break;
			case WRONG_USER_PASS:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.wrong_user_pass), Toast.LENGTH_SHORT).show();
				break;
			case LAND_TIMEOUT:
				Toast.makeText(LandActivity.this, getResources().getString(R.string.land_timeout), Toast.LENGTH_SHORT).show();				
				break;
			}
				// Dismissed for every code, success included, so the spinner never outlives the
				// attempt.
				progressDialog.dismiss();	
			super.handleMessage(msg);
		}
	}
	

}
