/*
 * Shows the user's vehicles grouped in an expandable list and opens a detail screen for a tapped
 * vehicle. onResume starts a NetworkThread that sends the username. When that thread posts
 * DATA_READY to MyHandler, the received text is split by groupData into group names and per-group
 * vehicle entries, and these feed a new CarListAdapter. onPause stops and drops the thread, so the
 * next onResume requests the list again. The back key and the back button both open exitDialog,
 * which finishes the activity only when the user confirms.
 */
package com.cn.melvebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.cn.jalsadex.R;
import com.cn.beldania.CarDetailInfo;
import com.cn.jalriro.NetworkThread;
import com.cn.sellara.Constants;

public class CarList extends Activity {

	/**
	 * group[i] names the i-th group and member[i] holds that group's vehicle entries; both are
	 * replaced on every DATA_READY message.
	 */
	private String[] group = null;//用于存放父节点列表（车组名称）
	private String[][] member = null;//用于存放车牌号信息
	
	private String username;//获取用户名
	private Thread myThread;//网络通信线程
	private NetworkThread networkThread;//获取车辆列表信息
		
	private MyHandler myHandler;//handler消息
	private ImageButton backToExit;//返回按钮，弹出退出提示
	
	private ExpandableListView expandableListView;
	private CarListAdapter carListAdapter;
	
	/**
	 * Selection restored after each list rebuild: a child click stores group and child positions
	 * here, while a scroll coming to rest overwrites them with the view's scroll offsets.
	 */
	private int scrolledX = 1;
	private int scrolledY = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//使用自定义标题栏
		setContentView(R.layout.activity_car_list);
		
		//设置标题栏标题
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_carlist);
		
		expandableListView = (ExpandableListView) CarList.this.findViewById(R.id.expandableListView);
		
		//返回按钮
		backToExit = (ImageButton)findViewById(R.id.carlist_back);
		backToExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitDialog();
			}
		});
		
		//组伸展
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
		//组折叠
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		
		//组项目点击
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView expandView, View selectedView,
					int groupPosition, int childPosition, long childId) {
				// Remembered so that setSelectedChild can reselect this vehicle when the list is
				// rebuilt after returning from the detail screen.
				scrolledX = groupPosition;
				scrolledY = childPosition;
				Bundle bundle = new Bundle();
				// CarDetailInfo receives the text before the first "&" under "carInfo" and the
				// third "&" field under "SIMNO", which is null when the entry has fewer than three
				// fields.
				bundle.putString("carInfo", carListAdapter.getChildName(groupPosition, childPosition));
				//提取SIM卡号并传递给detailinfo
				bundle.putString("SIMNO", carListAdapter.getChildSIM(groupPosition, childPosition));
				Intent intent = new Intent();
				intent.setClass(CarList.this, CarDetailInfo.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		//设置滚动条滚动监听器
		expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//当滚动状态为静止状态时
				if (scrollState == 0) {
					scrolledX = expandableListView.getScrollX();
					scrolledY = expandableListView.getScrollY();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		//获取用户名
		Intent intent = this.getIntent();
		// The starting intent must carry "username", because getBytes in onResume throws on null.
		username = intent.getStringExtra("username");
		
		myHandler = new MyHandler();
	}
	
	//分割字符串，获取组名信息
	public String[] groupData(String string) {
		
		// Drops the first two characters and stops before the character ahead of the last "}"; for
		// example, "{[A,B],[c1,c2],[d1]}" becomes "A,B],[c1,c2],[d1", which splits into "A,B",
		// "c1,c2" and "d1".
		String s = string.substring(2, string.lastIndexOf("}")-1);
		return s.split("\\],\\[");
	}
	
	//自定义内部类，实现handleMessage()方法，用于处理消息
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// The handler is created in onCreate, so these messages run on the main thread, where
			// updating the list view is allowed.
			switch (msg.what) {
			case Constants.DATA_READY: {//收到车辆列表数据
				String temp = null;
				String[] segments = null;
				
				// networkThread is null after onPause, so a DATA_READY that arrives then is
				// skipped.
				if (networkThread != null) {
					temp = networkThread.getReceivedData();
				}
				if (temp != null) {
					System.out.println(temp);
					// segments[0] holds the comma-separated group names, and each later segment
					// holds one group's comma-separated entries.
					segments = groupData(temp.substring(2));
					
					group = segments[0].split(",");
					
					// There is one row per group name, and segment i fills row i-1; more segments
					// than groups throws ArrayIndexOutOfBoundsException, and fewer leave the
					// trailing rows null.
					member = new String[group.length][];
					for (int i = 1; i < segments.length; i++) {
						member[i-1] = segments[i].split(",");
					}
					
					if (group.length == member.length) {
						// A new adapter is built for each message, and the selection saved in
						// scrolledX and scrolledY is applied to it.
						carListAdapter = new CarListAdapter(group, member, CarList.this);
					
						expandableListView.setGroupIndicator(null);//去掉默认的组指示图标
						expandableListView.setAdapter(carListAdapter);
						expandableListView.setSelectedChild(scrolledX, scrolledY, true);//设置当前选项
					}
					
				}
				
				break;
			}
			case Constants.netConnect: {//超时后重新启动网络线程
				// Restarts only once the run flag is cleared; the same NetworkThread, still
				// holding the username payload, is wrapped in a new Thread.
				if (networkThread != null && !networkThread.getRunFlag()) {
					myThread = new Thread(networkThread);
					networkThread.setRunFlag(true);
					myThread.start();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	//按键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring a repeat count of 0 means holding the back key opens the dialog only once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//退出对话框提示
	public void exitDialog() {
		AlertDialog.Builder alertDia = new AlertDialog.Builder(CarList.this);
		alertDia.setMessage(R.string.exit_promote);
		alertDia.setTitle(R.string.promote);
		alertDia.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDia.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDia.show();
	}
	
	protected void onPause() {
		//停止carlist
		if (networkThread != null) {
			// Clearing the flag and the field makes onResume build a fresh thread; myThread is
			// cleared before the interrupt.
			networkThread.setRunFlag(false);
			networkThread = null;
			if (myThread != null) {
				Thread m = myThread;
				myThread = null;
				m.interrupt();
			}
		}
		super.onPause();
	}

	protected void onResume() {
		// The list is asked for on the first start, and again back from another screen, once
		// onPause has cleared the thread.
		if (networkThread == null) {
			networkThread = new NetworkThread(CarList.this,myHandler,2);
			// getBytes() with no argument encodes the username in the platform's default charset.
			networkThread.setSend(username.getBytes());
			myThread = new Thread(networkThread);
			networkThread.setRunFlag(true);
			myThread.start();
		}
		super.onResume();
	}

	protected void onDestroy() {
		
		super.onDestroy();
	}

}
