/*
 * Shows one vehicle's live position on a map next to the phone's own position, and draws the
 * vehicle's trail. A countdown timer sets the refresh rhythm. Each time it finishes, it sends the
 * plate and the current time through a NetworkThread on a new Thread, then restarts itself.
 * Replies come back through myHandler, which parses them into a CarInfoManager, moves a rotated
 * car marker and adds a line segment from the previous point. A location client moves the user
 * marker. The lifecycle methods stop the timer and the worker on stop or back, and release the
 * location client and map on destroy.
 */
package com.cn.lorrivex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cn.jalsadex.R;
import com.cn.beldania.GetNowTime;
import com.cn.jalriro.CarInfoManager;
import com.cn.jalriro.NetworkThread;
import com.cn.sellara.Constants;

public class CarTraceMap extends Activity {

	private MapView mapView;
	private ItemizedOverlay<OverlayItem> itemizedOverlay;
	private LocationClient mLocClient = null;
	private MyLocationListenner myListener;
	private TextView carInfoView;
	private TextView timeInfoView;
	private TextView refreshInfoView;
	private ImageButton backToDetail;
	private Intent intent;
	private String carNo;// 车辆的车牌号码
	private NetworkThread networkThread;
	private OverlayItem myLocationItem;
	/**
	 * Car marker; null until the first parsed reply, then reused and moved.
	 */
	private OverlayItem item;
	/**
	 * Midpoint between the car and user markers, recomputed on each location fix once both exist.
	 */
	private GeoPoint centerPoint;
	private Thread myThread;
	/**
	 * Previous car position and start of the next trail segment, set by INIT_LOCAL or by the last
	 * DATA_READY.
	 */
	private GeoPoint lastPoint;
	private CountDownTimer countDownTimer;
	/**
	 * Current countdown length in milliseconds; 30000 matches the default refreshFlag of 2.
	 */
	private long countDownTimeBlank = 30000;
	/**
	 * Index of the checked choice in the refresh dialog: 0 turns refresh off, and 1 to 6 mean 10
	 * s, 30 s, 60 s, 180 s, 300 s and 600 s.
	 */
	private int refreshFlag = 2;
	/**
	 * True until the first view fit around both markers; after that, each car update pans to the
	 * car instead.
	 */
	private boolean isFirstTime = true;
	/**
	 * Message code the handler treats as the starting point, which is carried in msg.obj.
	 */
	private final int INIT_LOCAL = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The map manager lives on the application object and is created only once, before
		// setContentView inflates the map view.
		BaiduMapApiApp app = (BaiduMapApiApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this);
			app.mBMapMan.init(new BaiduMapApiApp.MyGeneralListener());
		}
		// Android requires requestWindowFeature before setContentView; setFeatureInt afterwards
		// applies the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_car_tracemap);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_cartrace);
		intent = getIntent();
		carNo = intent.getStringExtra("carInfo");

		carInfoView = (TextView) findViewById(R.id.car_info);
		carInfoView.setText(carNo);
		timeInfoView = (TextView) findViewById(R.id.time_info);
		// Shows the time text from its sixth character on.
		timeInfoView.setText(GetNowTime.getNowTime().substring(5));
		refreshInfoView = (TextView) findViewById(R.id.refresh_info);
		refreshInfoView.setOnClickListener(onClickListener);
		// Shows "0" plus the refresh label until the first tick replaces it.
		refreshInfoView.setText(0
				+ getResources().getString(R.string.refresh));

		backToDetail = (ImageButton) findViewById(R.id.trace_back);
		backToDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button reuses the key handler, so both paths stop the worker the same
				// way.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
						KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
			}
		});

		mapViewInit();
		// 程序启动后进入每隔一段时间更新
		countDownTimer = new CountDownTimer(countDownTimeBlank, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division: 29400 ms left shows as 29.
				refreshInfoView.setText(millisUntilFinished / 1000
						+ getResources().getString(R.string.refresh));
			}

			@Override
			public void onFinish() {
				timeInfoView.setText(GetNowTime.getNowTime().substring(5));
				// A null worker is only rebuilt here; its request goes out on the next finish.
				if (networkThread == null) {
					networkThread = new NetworkThread(getApplicationContext(),
							myHandler, 3);
				} else if (!networkThread.getRunFlag()) {
					myThread = new Thread(networkThread);
					// The payload is the plate, a comma and the full current time, as bytes in the
					// platform default charset.
					networkThread.setSend((carNo + "," + GetNowTime.getNowTime())
							.getBytes());
					networkThread.setRunFlag(true);// 重新标志为true
					myThread.start();
				}
				countDownTimer.start();
			}
		}.start();

		// Created after the timer starts; onResume, which runs next, starts a run if the worker's
		// run flag is false.
		networkThread = new NetworkThread(getApplicationContext(), myHandler, 3);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(CarTraceMap.this);
			alertDialog.setTitle(R.string.refresh_timespace_car);
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			// refreshFlag marks the current choice as checked.
			alertDialog.setSingleChoiceItems(R.array.refresh_time, refreshFlag,
					dialogOnClickListener);
			alertDialog.create().show();
		}
	};

	// 刷新时间间隔设置
	private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Choices 1 to 6 set the length and rebuild the timer. Choice 0 only cancels it and
			// leaves countDownTimeBlank unchanged. Any other index falls back to 10 s.
			switch (which) {
			case 0:
				countDownTimer.cancel();
				refreshInfoView.setText(getResources().getString(
						R.string.refresh_close));
				dialog.dismiss();
				refreshFlag = 0;
				break;
			case 1:
				countDownTimeBlank = 10000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 1;
				dialog.dismiss();
				break;
			case 2:
				countDownTimeBlank = 30000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 2;
				dialog.dismiss();
				break;
			case 3:
				countDownTimeBlank = 60000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 3;
				dialog.dismiss();
				break;
			case 4:
				countDownTimeBlank = 180000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 4;
				dialog.dismiss();
				break;
			case 5:
				countDownTimeBlank = 300000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 5;
				dialog.dismiss();
				break;
			case 6:
				countDownTimeBlank = 600000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 6;
				dialog.dismiss();
				break;
			default:
				countDownTimeBlank = 10000;
				selectedDialogItem(countDownTimeBlank);
				refreshFlag = 1;
				dialog.dismiss();
				break;
			}
		}
	};

	// 初始化地图
	public void mapViewInit() {
		mapView = (MapView) findViewById(R.id.baiduMapView);
		// Traffic, zoom controls and touch are turned on before location starts.
		mapView.setTraffic(true);
		mapView.setBuiltInZoomControls(true);// 设置启用内置的缩放控件
		mapView.setClickable(true);
		mapView.setEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this.getApplicationContext());
		myListener = new MyLocationListenner();
		// 设置定位参数
		startLocalization();
		// 初始化图层
		itemizedOverlay = new ItemizedOverlay<OverlayItem>(null, mapView);
		// 在mapView中添加itemizedOverlay
		mapView.getOverlays().add(itemizedOverlay);
	}

	public void startLocalization() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A fix is requested every 10000 ms, with cached fixes disabled.
		option.setScanSpan(10000);
		option.disableCache(true);// 禁止启用缓存定位
		// The listener is registered and the options set before start; stopLocalization undoes the
		// start and the registration.
		mLocClient.registerLocationListener(myListener);
		mLocClient.setLocOption(option);
		mLocClient.start();
		System.out.println("local cilent start");
	}

	// 当离开这个界面时停止当前的定位
	public void stopLocalization() {
		if (mLocClient != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(myListener);
		}
	}

	public void selectedDialogItem(long time) {
		// Cancels first, so the old timer cannot fire once the field points to the new one.
		countDownTimer.cancel();// 点击后停止之前计时器
		// Ticks every 100 ms instead of 1000; the finish logic matches the timer in onCreate.
		countDownTimer = new CountDownTimer(time, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				refreshInfoView.setText(millisUntilFinished / 1000
						+ getResources().getString(R.string.refresh));
			}

			@Override
			public void onFinish() {
				timeInfoView.setText(GetNowTime.getNowTime().substring(5));
				if (networkThread == null) {
					networkThread = new NetworkThread(getApplicationContext(),
							myHandler, 3);
				} else if (!networkThread.getRunFlag()) {
					myThread = new Thread(networkThread);
					networkThread.setSend((carNo + "," + GetNowTime.getNowTime())
							.getBytes());
					networkThread.setRunFlag(true);// 重新标志为true
					myThread.start();
				}
				// Restarts whichever timer the field holds at finish time; after another dialog
				// choice, that is the newer timer.
				countDownTimer.start();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first press of a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (networkThread != null) {
				networkThread.setRunFlag(false);
				// Dropping the worker makes the next onResume or timer finish build a new one.
				networkThread = null;// 释放掉这个对象
				if (myThread != null) {
					// The field is cleared before the interrupt, so the timer and handler see no
					// live thread.
					Thread myTempThread = myThread;
					myThread = null;
					myTempThread.interrupt();
				}
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		// Same start logic as the timer finish, so returning to the screen sends a request at once
		// when the worker is idle.
		if (networkThread == null) {
			networkThread = new NetworkThread(getApplicationContext(), myHandler, 3);
		} else if (!networkThread.getRunFlag()) {
			myThread = new Thread(networkThread);
			networkThread.setSend((carNo + "," + GetNowTime.getNowTime())
					.getBytes());
			networkThread.setRunFlag(true);// 重新标志为true
			myThread.start();
		}
		super.onResume();
	}

	class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if (myLocationItem == null) {
					// Degrees become microdegrees, so 31.2 gives 31200000.
					myLocationItem = new OverlayItem(
							new GeoPoint(
									(int) (location.getLatitude() * 1e6),
									(int) (location.getLongitude() * 1e6)),
							null, null);
					myLocationItem.setMarker(getResources().getDrawable(
							R.drawable.ic_user_image));
					// Both markers share itemizedOverlay.
					itemizedOverlay.addItem(myLocationItem);
				} else {
					myLocationItem.setGeoPoint(new GeoPoint((int) (location
							.getLatitude() * 1e6), (int) (location
							.getLongitude() * 1e6)));
					itemizedOverlay.updateItem(myLocationItem);
				}
				mapView.refresh();
				// 总是画两个点在屏幕中间
				if (myLocationItem != null) {
					if (item != null) {
						if (centerPoint == null) {
							// Midpoint in microdegrees: latitudes 31000000 and 31200000 give
							// 31100000. Integer division drops any odd half.
							centerPoint = new GeoPoint((item.getPoint()
									.getLatitudeE6() + myLocationItem.getPoint()
									.getLatitudeE6()) / 2, (item.getPoint()
									.getLongitudeE6() + myLocationItem
									.getPoint().getLongitudeE6()) / 2);
						} else {
							centerPoint
									.setLatitudeE6((item.getPoint()
											.getLatitudeE6() + myLocationItem
											.getPoint().getLatitudeE6()) / 2);
							centerPoint
									.setLongitudeE6((item.getPoint()
											.getLongitudeE6() + myLocationItem
											.getPoint().getLongitudeE6()) / 2);
						}
						// The first fix after the car appears fits both markers and centres
						// between them; later fixes leave the view alone.
						if (isFirstTime) {
							mapView.getController().zoomToSpan(
									itemizedOverlay.getLatSpanE6(),
									itemizedOverlay.getLonSpanE6());
							mapView.getController().animateTo(centerPoint);
							isFirstTime = false;
						}
					}
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * DATA_READY means data arrived and INIT_LOCAL carries the starting point. Any message other
	 * than netUnAvailable, netDisconnect or INIT_LOCAL ends the current run.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.DATA_READY: {
				String strTemp = null;
				if (null != networkThread) {
					// getReceivedData supplies the raw reply, and its first two characters are
					// dropped before parsing.
					strTemp = networkThread.getReceivedData();
				}
				if (strTemp != null) {
					CarInfoManager carInfo = null;
					try {
						carInfo = processData(strTemp.substring(2));
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						// A reply with a bad field or no body moves nothing.
						e.printStackTrace();
					}
					// A zero latitude or longitude counts as no position, so the marker stays put.
					if (carInfo != null && carInfo.getLatitude() != 0
							&& carInfo.getLongitude() != 0) {
						GeoPoint newgp = new GeoPoint(
								(int) (carInfo.getLatitude() * 1e6),
								(int) (carInfo.getLongitude() * 1e6));
						// lastPoint is read before it is replaced, so the segment runs from the
						// previous point to the new one.
						localChanged(lastPoint, newgp, carInfo.getAngle());
						lastPoint = newgp;
					}
				}

				break;
			}
			case INIT_LOCAL: {
				lastPoint = (GeoPoint) msg.obj;// 要显示在地图上的点
				break;
			}
			}
			// Ending the run clears the run flag, so the next timer finish can start another run;
			// network-failure messages leave the run going.
			if (msg.what != INIT_LOCAL) {// 不是第一次进入 则修改标志（第一次开始时就自动结束线程，所以无需再次进入）
				if (msg.what != Constants.netDisconnect && msg.what != Constants.netUnAvailable) {
					// 关闭了这个线程
					if (networkThread != null) {
						networkThread.setRunFlag(false);
						if (myThread != null) {
							Thread myTempThread = myThread;
							myThread = null;
							myTempThread.interrupt();
						}
					}
				}
			}
		}

		// 将字符串信息转化成车辆的详细信息
		public CarInfoManager processData(String infoRes) {
			// Drops the first and last character, then splits into at most 10 fields, so field 9
			// keeps any later commas. For example, "t,1,2,3,4,5,6,7,8,addr,x" inside the wrapping
			// characters gives tempRes[9] = "addr,x".
			String[] tempRes = infoRes.substring(1, infoRes.length() - 1)
					.split(",", 10);
			CarInfoManager carInfo = new CarInfoManager();
			// Fewer than 9 fields gives null. A non-numeric field throws NumberFormatException,
			// which handleMessage catches.
			if (tempRes.length >= 9) {
				carInfo.setCurTime(tempRes[0]);
				carInfo.setLatitude(Float.valueOf(tempRes[1]));
				carInfo.setLongitude(Float.valueOf(tempRes[2]));
				carInfo.setVelocity(Integer.valueOf(tempRes[3]));
				carInfo.setAngle(Float.valueOf(tempRes[4]));
				carInfo.setLocate(Float.valueOf(tempRes[5]));
				carInfo.setMiles(Integer.valueOf(tempRes[6]));
				carInfo.setOilmass(Integer.valueOf(tempRes[7]));
				carInfo.setVoltage(Float.valueOf(tempRes[8]));
				if (tempRes.length > 9) {
					carInfo.setCurLocal(tempRes[9]);
				}
				// The parsed position is passed through addressConvert and written back, so
				// callers get the converted coordinates.
				GeoPoint baiduPoint = carInfo.addressConvert();
				carInfo.setLatitude((float) (baiduPoint.getLatitudeE6() / 1e6));
				carInfo.setLongitude((float) (baiduPoint.getLongitudeE6() / 1e6));
			} else {
				carInfo = null;
			}
			return carInfo;
		}

		// 当本地位置改变时，车辆的图片显示也改变
		public void localChanged(GeoPoint lastPoint, GeoPoint curPoint,
				float angle) {
			if (item == null) {
				// Created with anchor 1 on the first reply; later replies move and re-mark the
				// same item.
				item = new OverlayItem(curPoint, "curLocation", "curLocation");
				item.setAnchor(1);
				// The icon is rotated by the reply's angle on every update.
				Drawable drawable = rotateDrawable(
						(BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_car_map), angle);
				item.setMarker(drawable);
				itemizedOverlay.addItem(item);
			} else {
				item.setGeoPoint(curPoint);
				Drawable drawable = rotateDrawable(
						(BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_car_map), angle);
				item.setMarker(drawable);
				itemizedOverlay.updateItem(item);
			}
			if (lastPoint != null) {
				// Each segment gets its own GraphicsOverlay added to the map, so the trail builds
				// up one overlay per update.
				GraphicsOverlay mGraphicsOverlay = new GraphicsOverlay(mapView);
				mGraphicsOverlay.setData(drawLine(curPoint, lastPoint));
				mapView.getOverlays().add(mGraphicsOverlay);
			}
			mapView.refresh();
			// Before the first fit in the location listener, the view is left for that fit to set.
			if (!isFirstTime) {
				mapView.getController().animateTo(curPoint);
			}
		}

		// 画线函数
		public Graphic drawLine(GeoPoint curPoint, GeoPoint lastPoint) {
			Geometry geo = new Geometry();
			GeoPoint[] point = new GeoPoint[2];
			// The segment runs from the last point to the current one.
			point[0] = lastPoint;
			point[1] = curPoint;
			geo.setPolyLine(point);

			Symbol symbol = new Symbol();
			Symbol.Color lineColor = symbol.new Color();
			lineColor.red = 0;
			lineColor.green = 255;
			lineColor.blue = 0;
			lineColor.alpha = 255;
			// Opaque green line of width 3.
			symbol.setLineSymbol(lineColor, 3); // 3为设置轨迹的宽度
			return new Graphic(geo, symbol);
		}

		public Drawable rotateDrawable(BitmapDrawable src, float angle) {
			int dw = src.getIntrinsicWidth();
			int dh = src.getIntrinsicHeight();
			Bitmap bitmap = src.getBitmap();
			Matrix matrix = new Matrix();
			matrix.setRotate(angle);
			// Rotates with filtering. For angles that are not multiples of 90, the bitmap grows to
			// hold the rotated corners, so the icon gets larger.
			Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, dw, dh, matrix,
					true);
			return new BitmapDrawable(dstbmp);
		}
	};

	@Override
	protected void onStop() {
		// The timer and worker stop while the screen is hidden; onRestart restarts the timer and
		// onResume rebuilds the worker.
		countDownTimer.cancel();
		if (networkThread != null) {
			networkThread.setRunFlag(false);
			networkThread = null;// 释放掉这个对象
			if (myThread != null) {
				Thread myTempThread = myThread;
				myThread = null;
				myTempThread.interrupt();
			}
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// start() runs again from the full interval, unless refresh was turned off.
		if (refreshFlag != 0) {
			countDownTimer.start();
		}
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Location updates stop before the map view is destroyed.
		stopLocalization();
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view's state is saved together with the activity's.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

}
