/*
 * Replays one vehicle's recorded track for a chosen day and time window on a Baidu map. A
 * repeating CountDownTimer calls historyDataReplyControl on each expiry. That method posts
 * two-point segments to myHandler, which moves a rotated car marker and draws a green line for
 * each segment. Track data is fetched in windows of up to ten minutes: dataDownLoad sends a
 * request through NetworkThread and advances the start time, the handler parses the DATA_READY
 * reply into historyDataSave, and the replay control later moves that buffer into
 * historyDataReply. The network thread's run flag lets only one request be in flight, and the seek
 * bar sets the timer interval or pauses it.
 */
package com.cn.lorbelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cn.jalsadex.R;
import com.cn.jalriro.CarInfoManager;
import com.cn.jalriro.NetworkThread;
import com.cn.lorrivex.BaiduMapApiApp;
import com.cn.sellara.Constants;

import java.util.ArrayList;
import java.util.List;

public class CarHistory extends Activity {
	// 回放速度
	private int curReplySpeed;
	private SeekBar speedSeekBar;
	private TextView curSpeedView;
	private CountDownTimer countDownTimer;
	/**
	 * Time in milliseconds between replay steps. Each timer expiry plays at most one segment and
	 * restarts the timer, so this is the time spent per segment; it stays 1000 until the seek bar
	 * changes it.
	 */
	private long countDownTimeBlank = 1000;

	// 后退按钮
	private ImageButton backToDetail;

	// 标题标签
	private TextView carInfoView;
	private TextView timeInfoView;

	// 历史数据
	private ArrayList<CarInfoManager> historyDataSave;
	/**
	 * Points waiting to be drawn. Index 0 is the marker's current point: each step draws from it
	 * to index 1 and then removes it, while historyDataSave collects freshly parsed downloads
	 * until the replay control moves them here.
	 */
	private ArrayList<CarInfoManager> historyDataReply;

	/**
	 * True while processData fills historyDataSave; the replay control does not move saved data
	 * while it is set.
	 */
	private boolean dataSynch = false;
	/**
	 * True until the first point is stored; it picks EMPTY_MESSAGE (no record) over REPLY_FINISHED.
	 */
	private boolean emptyMessagePromoteShowFlag = true;

	// 地图基本信息
	private MapView mapView;
	private MapController mapController;

	private String carNO;

	private int replyYear;
	private int replyMonth;
	private int replyDay;

	private int startHour;
	private int startMinute;

	private int endHour;
	private int endMinute;

	private ItemizedOverlay<OverlayItem> itemizedOverlay;
	private OverlayItem item;

	/**
	 * Only written by INIT_LOCAL. It serves as the previous point when replay starts from a single
	 * point, so no line is drawn while it is still null.
	 */
	private GeoPoint lastPoint;

	// 网络数据读取线程
	private NetworkThread networkThread;
	/**
	 * Runs networkThread for one request. It is replaced by each dataDownLoad, and cleared and
	 * interrupted whenever the request is stopped.
	 */
	private Thread myThread;

	private final int INIT_LOCAL = 8;

	// 离线地图
	private MKOfflineMap offlineMap;

	/**
	 * mapViewInit runs before the timer starts because the handler's drawing needs itemizedOverlay
	 * and mapView. Missing time extras default to 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 使用自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_history_reply);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_history_reply);

		// 接收从历史信息界面传来的数据
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// 标题栏数据处理
		carNO = bundle.getString("carInfo");
		carInfoView = (TextView) this.findViewById(R.id.car_info_h);
		carInfoView.setText(carNO);

		// 时间数据处理
		replyYear = bundle.getInt("replyYear", 0);
		replyMonth = bundle.getInt("replyMonth", 0);
		replyDay = bundle.getInt("replyDay", 0);

		startHour = bundle.getInt("startHour", 0);
		startMinute = bundle.getInt("startMinute", 0);

		endHour = bundle.getInt("endHour", 0);
		endMinute = bundle.getInt("endMinute", 0);

		timeInfoView = (TextView) this.findViewById(R.id.time_info_h);
		// Shows the window as for example "8:05 - 9:00": minutes are zero-padded, hours are not.
		timeInfoView.setText(String.valueOf(startHour)
				+ ":"
				+ (startMinute < 10 ? "0" + startMinute : startMinute)
				+ " - "
				+ String.valueOf(endHour)
				+ ":"
				+ (endMinute < 10 ? "0" + endMinute : endMinute));

		// 回放速度
		curSpeedView = (TextView) findViewById(R.id.cur_speed);
		speedSeekBar = (SeekBar) findViewById(R.id.speed_seekBar);
		speedSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int rateValue = seekBar.getProgress();

						// Zero always pauses: the replay starts with speed 0 stored while the timer runs.
						if (CarHistory.this.curReplySpeed != rateValue || rateValue == 0) {
							if (rateValue == 0) {
								countDownTimer.cancel();
								return;
							}
							// A higher rate shortens the interval: rate 1 gives 1000*(2*10/10.0) =
							// 2000 ms, rate 3 gives 1200 ms and rate 5 gives 400 ms.
							countDownTimeBlank = (long) ((1000 * (2 * (12 - rateValue * 2) / 10.0)));
							// The new timer replaces the old one. Its onFinish restarts it, so it
							// repeats until it is cancelled.
							countDownTimer = new CountDownTimer(
									countDownTimeBlank, 1000) {

								@Override
								public void onTick(long millisUntilFinished) {
								}

								@Override
								public void onFinish() {
									historyDataReplyControl();
									countDownTimer.start();
								}
							};
						}
						// When the rate is unchanged and not zero, this only restarts the existing
						// timer.
						countDownTimer.start();
						CarHistory.this.setCurReplySpeed(rateValue);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (CarHistory.this.curReplySpeed != 0) {
							countDownTimer.cancel();
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						curSpeedView.setText(String.valueOf(progress));
					}
				});

		// 后退按钮
		backToDetail = (ImageButton) this.findViewById(R.id.history_back);
		backToDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The run flag is cleared before the interrupt, and myThread is nulled before
				// interrupting, so no other path interrupts the same thread again.
				if (networkThread != null) {
					networkThread.setRunFlag(false);
					networkThread = null;
					if (myThread != null) {
						Thread temp = myThread;
						myThread = null;
						temp.interrupt();
					}
				}
				CarHistory.this.finish();
			}
		});

		mapViewInit();

		// The first timer uses the default 1000 ms interval, so replay steps begin before the seek
		// bar is ever touched.
		countDownTimer = new CountDownTimer(countDownTimeBlank, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onFinish() {
				// 数据接收处理函数
				historyDataReplyControl();
				countDownTimer.start();
			}
		};
		countDownTimer.start();

		// dataDownLoad sends only when networkThread already exists; with a null reference it
		// would just create the thread and send on a later call.
		networkThread = new NetworkThread(getApplicationContext(), myHandler,
				4);

		// 初始化服务器数据读取。
		dataDownLoad();

		this.historyDataSave = new ArrayList<CarInfoManager>();
		this.historyDataReply = new ArrayList<CarInfoManager>();
		super.onCreate(savedInstanceState);
	}

	// 创建一个 BaiduMap的handler
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// Dispatches the messages posted by the replay control and by the network thread; the
		// check after the switch decides whether the current request is finished.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_LOCAL:
				CarInfoManager carInfo = (CarInfoManager) msg.obj;
				// 初始化位置
				timeInfoView.setText(carInfo.getCurTime().substring(5));

				// Degrees become integer microdegrees, as GeoPoint expects: a latitude of 31.5
				// becomes 31500000.
				GeoPoint initgp = new GeoPoint(
						(int) (carInfo.getLatitude() * 1E6),
						(int) (carInfo.getLongitude() * 1E6));
				// An angle of 0 leaves the marker unrotated, and lastPoint is the previous point
				// for the trail line.
				localChanged(lastPoint, initgp, 0);
				lastPoint = initgp;
				break;
			case Constants.DATA_READY:
				// 读取网络线程收到的数据，有数据则进行解析
				String receivedData = null;
				if (networkThread != null) {
					receivedData = networkThread.getReceivedData();
				}
				if (receivedData != null) {
					dataSynch = true;
					processData(receivedData);
					dataSynch = false;
				}
				break;
			case Constants.REPLY_HISTORY:
				// 正式开始回放。
				ArrayList<CarInfoManager> line = (ArrayList<CarInfoManager>) msg.obj;
				// sendReplyMessage always builds two points. The marker moves to the second point,
				// is rotated by its angle and shows its time without the first five characters,
				// and a line is drawn from the first point.
				if (line.size() == 2) {

					timeInfoView.setText(line.get(1).getCurTime().substring(5));
					localChanged(
							new GeoPoint((int) (line.get(0).getLatitude() * 1E6),
									(int) (line.get(0).getLongitude() * 1E6)),
							new GeoPoint((int) (line.get(1).getLatitude() * 1E6),
									(int) (line.get(1).getLongitude() * 1E6)),
							line.get(1).getAngle());
				}
				break;
			// 返回轨迹为空
			case Constants.EMPTY_MESSAGE:
				// Stopping the timer ends replay steps until the seek bar or onRestart starts it
				// again.
				countDownTimer.cancel();
				createDialog(getResources().getString(R.string.empty_record_title),
						getResources().getString(R.string.empty_record_message));
				break;
			// 回放结束
			case Constants.REPLY_FINISHED:
				countDownTimer.cancel();
				createDialog(getResources().getString(R.string.reply_finished_title),
						getResources().getString(R.string.reply_finished_message));
				break;
			default:
				break;

			}
			// Any message other than INIT_LOCAL, REPLY_HISTORY (a replayed segment, sent in the same
			// tick that may start a download), netUnAvailable and netDisconnect stops the network
			// thread, including DATA_READY after its data is read, so each download carries one
			// request. networkThread is kept, so dataDownLoad can reuse it once its run flag is false.
			if (msg.what != INIT_LOCAL && msg.what != Constants.REPLY_HISTORY
					&& msg.what != Constants.netDisconnect && msg.what != Constants.netUnAvailable) {
				if (networkThread != null) {
					networkThread.setRunFlag(false);
					if (myThread != null) {
						Thread temp = myThread;
						myThread = null;
						temp.interrupt();
					}
				}
			}
		}

		/**
		 * 格式化从服务器获得的数据。
		 * 
		 * @param data
		 */
		public void processData(String data) {
			String[] pointList = null;
			// The payload starts two characters past the first '&' and drops the last character;
			// records are separated by "},{". With no '&', indexOf is -1 and the payload starts at
			// index 1. An empty payload, as in "4&{}", holds no records.
			if (data.length() > data.indexOf("&") + 3) {
				// For "4&{a,b,c},{d,e,f}", '&' is at index 1, so the substring from 3 to length-1
				// is "a,b,c},{d,e,f", which splits into "a,b,c" and "d,e,f".
				pointList = data.substring(data.indexOf("&") + 2,
						data.length() - 1).split("\\},\\{");
			}
			if (pointList == null || pointList.length == 0) {
				if (emptyMessagePromoteShowFlag) {
					myHandler.sendEmptyMessage(Constants.EMPTY_MESSAGE);
					countDownTimer.cancel();
				}
				// Moving the start to the end makes timeIsOver true, so no further downloads are
				// requested; the replay control sends REPLY_FINISHED once the stored points are played.
				startHour = endHour;
				startMinute = endMinute;
			} else {
				for (int i = 0; i < pointList.length; i++) {
					// Each record is comma-separated time, longitude, latitude and an optional
					// angle that defaults to 0. A record with fewer than three fields leaves
					// carInfo's fields unset.
					String[] points = pointList[i].split(",");
					CarInfoManager carInfo = new CarInfoManager();
					if (points.length >= 3) {
						if (points.length >= 0) {
							carInfo.setCurTime(points[0]);
						}
						if (points.length >= 2 && points[2].length() > 0) {
							carInfo.setLatitude(Float.valueOf(points[2]));
						}
						if (points.length >= 1 && points[1].length() > 0) {
							carInfo.setLongitude(Float.valueOf(points[1]));
						}
						if (points.length > 3 && points[3].length() > 0) {
							carInfo.setAngle(Float.valueOf(points[3]));
						} else {
							carInfo.setAngle(0.0f);
						}
					}
					/*
					 * 最后一条数据：若其时间已超出结束时间，则停止接收并提示；
					 * 否则将下次请求的开始时间推进到该条数据的时间。
					 */
					if (i == pointList.length - 1) {

						// Skips the "year/month/day" prefix built from the reply fields plus one
						// separator and drops the last character; the first two ':' fields of the
						// rest are hour and minute.
						String[] time = carInfo
								.getCurTime()
								.substring(
										(replyYear + "/" + replyMonth + "/"
												+ replyDay).length() + 1,
										carInfo.getCurTime().length() - 1)
								.split(":");
						int tempHour = Integer.valueOf(time[0]);
						int tempMinute = Integer.valueOf(time[1]);

						// With an end of 10:30 (630 minutes), a last record at 10:31 (631) stops
						// the download. That record is not stored because of the return, but the
						// earlier records of this reply already are. A last record at 10:20 with
						// start 10:15 moves the next request's start to 10:20.
						if (tempHour * 60 + tempMinute > endHour * 60
								+ endMinute) {
							startHour = endHour;
							startMinute = endMinute;
							if (emptyMessagePromoteShowFlag) {
								myHandler.sendEmptyMessage(Constants.EMPTY_MESSAGE);
							}else {
								myHandler.sendEmptyMessage(Constants.REPLY_FINISHED);
							}
							return;
						} else if (tempHour * 60 + tempMinute > startHour * 60
								+ startMinute) {
							startHour = tempHour;
							startMinute = tempMinute;
						}
					}
					// The stored coordinates come from the addressConvert GeoPoint, scaled back
					// from microdegrees to degrees.
					GeoPoint baiduPoint = carInfo.addressConvert();
					carInfo.setLatitude((float) (baiduPoint.getLatitudeE6() / 1E6));
					carInfo.setLongitude((float) (baiduPoint.getLongitudeE6() / 1E6));
					historyDataSave.add(carInfo);
					// Once any point has been stored, a later empty response no longer reports
					// "empty record" (EMPTY_MESSAGE); the replay finishes (REPLY_FINISHED) after the
					// stored points.
					emptyMessagePromoteShowFlag = false;
				}
			}
		}

		// Creates the car marker on the first call and only moves it afterwards. Each call with a
		// usable previous point adds a new GraphicsOverlay, so the trail accumulates for the life
		// of the activity.
		public void localChanged(GeoPoint lastgeoPoint,
				GeoPoint geoPoint, float angle) {
			if (item == null) {
				item = new OverlayItem(geoPoint, "curLocation", "curLocation");
				item.setAnchor(1);
				item.setMarker(rotateDrawable(
						(BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_car_map), angle));
				itemizedOverlay.addItem(item);
			} else {
				item.setGeoPoint(geoPoint);
				item.setMarker(rotateDrawable(
						(BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_car_map), angle));
				itemizedOverlay.updateItem(item);
			}
			// A null or zero previous point skips the line, so the first INIT_LOCAL, where
			// lastPoint is still null, places only the marker.
			if (lastgeoPoint != null && lastgeoPoint.getLatitudeE6() != 0
					&& lastgeoPoint.getLongitudeE6() != 0) {
				GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mapView);
				graphicsOverlay.setData(drawLine(geoPoint, lastgeoPoint));
				mapView.getOverlays().add(graphicsOverlay);
			}
			// Redraws the overlays, then pans the map so the current point stays in view.
			mapView.refresh();
			mapView.getController().animateTo(geoPoint);

		}

		// 以下函数为用于轨迹回放 画线用
		public Graphic drawLine(GeoPoint geoPoint, GeoPoint lastgeoPoint) {
			// Builds a two-point polyline from the previous point to the current one, drawn opaque
			// green at width 3.
			Geometry lineGeometry = new Geometry();
			GeoPoint[] linePoints = new GeoPoint[] { lastgeoPoint, geoPoint };
			lineGeometry.setPolyLine(linePoints);
			Symbol lineSymbol = new Symbol();
			Symbol.Color lineColor = lineSymbol.new Color();
			lineColor.red = 0;
			lineColor.green = 255;
			lineColor.blue = 0;
			lineColor.alpha = 255;

			lineSymbol.setLineSymbol(lineColor, 3);
			return new Graphic(lineGeometry, lineSymbol);
		}

		// 将icon旋转
		public Drawable rotateDrawable(BitmapDrawable drawable, float angle) {
			// Rotates the whole intrinsic-size bitmap by angle degrees. A new drawable is built on
			// each call from the freshly loaded resource, so rotations never stack.
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();

			Bitmap bitmap = drawable.getBitmap();
			Matrix matrix = new Matrix();
			matrix.setRotate(angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);
			return new BitmapDrawable(bitmap);
		}
	};

	/**
	 * Creates the shared BMapManager on the application only once. It must run before any
	 * INIT_LOCAL or REPLY_HISTORY message, because localChanged draws into itemizedOverlay.
	 */
	public void mapViewInit() {
		BaiduMapApiApp app = (BaiduMapApiApp) this.getApplication(); // 应用实例化
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this);
			app.mBMapMan.init(new BaiduMapApiApp.MyGeneralListener());
		}
		mapView = (MapView) this.findViewById(R.id.baiduMapView);// 获取相应对象
		mapView.setTraffic(true);// 设置实时路况
		mapView.setBuiltInZoomControls(true); // 是否支持缩放按钮，,即是否设自带的缩放控件
		mapView.setClickable(true); // 定义是否可以触摸操作
		mapView.setEnabled(true); // 定义是否可以点击等操作
		mapController = mapView.getController(); // 获取地图控制权
		mapController.setZoom(15); // 设置地图缩放级别
		//初始化离线地图
		offlineMap = new MKOfflineMap();
		offlineMap.init(mapController, offlineMapListener);
		// The overlay's default marker is the car icon, the same image localChanged rotates.
		itemizedOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.ic_car_map), mapView);
		mapView.getOverlays().add(itemizedOverlay);
	}
	
/**
 * Receives offline-map state callbacks and ignores every type.
 */
private MKOfflineMapListener offlineMapListener = new MKOfflineMapListener() {

		
		@Override
		public void onGetOfflineMapState(int type, int state) {
			switch (type) {
			default:
				break;
			}
		}
	};

	/**
	 * Returns four strings in order: time, latitude, longitude, and the location text, or "" when
	 * it is null.
	 */
	public String[] getPointData(CarInfoManager point) {
		String[] pointInfo = new String[4];
		List<String> information = new ArrayList<String>();
		information.add(point.getCurTime());
		information.add(String.valueOf(point.getLatitude()));
		information.add(String.valueOf(point.getLongitude()));
		if (point.getCurLocal() == null) {
			information.add("");
		} else {
			information.add(point.getCurLocal());
		}
		information.toArray(pointInfo);
		return pointInfo;
	}

	/**
	 * Called on each timer expiry and does at most one replay step. It draws a segment, moves
	 * downloaded points into the replay buffer, requests more data, or reports the end.
	 */
	public void historyDataReplyControl() {

		/*
		 * 回放缓存中有两条以上数据时回放一段；否则把下载存储移入回放缓存，
		 * 并继续下载后续数据；两者都已回放完且时间已到时结束回放。
		 */
		if (historyDataReply != null && !historyDataReply.isEmpty()) {
			// With [A,B,C], successive ticks send A-B and leave [B,C], then send B-C and leave
			// [C]; a single point waits for more data so it can start the next segment.
			if (historyDataReply.size() >= 2) {
				sendReplyMessage(historyDataReply.get(0),
						historyDataReply.get(1));
				historyDataReply.remove(0);
			} else if (!dataSynch && (historyDataSave != null)
					& !historyDataSave.isEmpty()) {
				/**
				 * 回放缓存只剩一条数据时，与下载存储的第一条连线，
				 * 再把下载数据存储至回放缓存，并空置存储缓存。
				 */
				if (historyDataReply.size() == 1) {
					// Joins the last buffered point to the first downloaded one, so the trail has
					// no gap between downloads.
					sendReplyMessage(historyDataReply.get(0),
							historyDataSave.get(0));
					historyDataReply.remove(0);
				}
				// The save buffer is emptied, so the next reply starts filling a fresh batch.
				historyDataReply.addAll(historyDataSave);
				historyDataSave.clear();
				// While a request is in flight the run flag is true, so this call does nothing and
				// asking again every tick does no harm.
				if (!timeIsOver()) { // 开启新服务器数据下载。
					dataDownLoad();
				}
			} else {
				if (!timeIsOver()) { // 开启新服务器数据下载。
					dataDownLoad();
				} else {
					// 当前服务器数据已被取完。
					myHandler.sendEmptyMessage(Constants.REPLY_FINISHED);
				}
			}
		} else {
			// With nothing queued for replay, downloaded points are moved in; the dataSynch check
			// keeps this from happening while processData is filling the list.
			if (!dataSynch && historyDataSave != null
					&& !historyDataSave.isEmpty()) {
				/**
				 * 回放缓存为空：把下载数据存储至回放缓存，只有一条时初始化位置。
				 */
				historyDataReply.addAll(historyDataSave);
				historyDataSave.clear();
				// A lone point only places the marker through INIT_LOCAL and stays in the buffer
				// as the start of the next segment.
				if (historyDataReply.size() == 1) {
					Message message = myHandler.obtainMessage();
					message.what = INIT_LOCAL;
					message.obj = historyDataReply.get(0);
					myHandler.sendMessage(message);
				}
				if (historyDataReply.size() >= 2) {
					sendReplyMessage(historyDataReply.get(0),
							historyDataReply.get(1));
					historyDataReply.remove(0);
				}
				if (!timeIsOver()) { // 开启新服务器数据下载。
					dataDownLoad();
				}
			} else {
				if (!timeIsOver()) { // 开启新服务器数据下载。
					dataDownLoad();
				} else {
					// 当前服务器数据已被取完。
					myHandler.sendEmptyMessage(Constants.REPLY_FINISHED);
				}
			}
		}
	}

	/**
	 * Only refills the replay buffer from the save buffer, or requests data or reports the end; it
	 * never posts a segment.
	 */
	public void historyDataRrply() {
		/*
		 * 回放缓存为空时，把下载存储移入回放缓存；下载存储也为空则继续下载或结束回放。
		 */
		if (historyDataReply == null || historyDataReply.isEmpty()) {
			if (!dataSynch && historyDataSave != null
					&& !historyDataSave.isEmpty()) {
				historyDataReply.addAll(historyDataSave);
				historyDataSave.clear();
			} else {
				if (!timeIsOver()) { // 开启新服务器数据下载。
					dataDownLoad();
					return;
				}
				// 当前服务器数据已被取完。
				myHandler.sendEmptyMessage(Constants.REPLY_FINISHED);
			}
		}
	}

	/**
	 * 根据个类情况发送服务器数据请求。
	 * 
	 */
	public void dataDownLoad() {
		// A null thread is only recreated, and the request is sent on the next call. A thread
		// whose run flag is set is left alone.
		if (networkThread == null) {
			networkThread = new NetworkThread(getApplicationContext(),
					myHandler, 4);
		} else if (!networkThread.getRunFlag()) {
			myThread = new Thread(networkThread);
			// With start 8:05 and end 9:00 this sends "carNO,Y-M-D 8:05:00,Y-M-D 8:15:00"; with
			// start 8:55 the ten-minute step passes the end, so "9:00:00" ends the request.
			String send = carNO + "," + replyYear + "-" + replyMonth + "-"
					+ replyDay + " " + startHour + ":"
					+ (startMinute < 10 ? "0" + startMinute : startMinute)
					+ ":00," + replyYear + "-" + replyMonth + "-" + replyDay
					+ " ";

			// The start moves forward before the reply arrives, so the next request begins where
			// this one ends.
			timeAdd();
			if (timeIsOver()) {
				send += (endHour + ":"
						+ (endMinute < 10 ? "0" + endMinute : endMinute) + ":00");
			} else {
				send += (startHour
						+ ":"
						+ (startMinute < 10 ? "0" + startMinute : startMinute) + ":00");
			}
			// A true run flag marks the request as in flight; handleMessage clears it once a reply
			// or status message arrives.
			networkThread.setSend(send.getBytes());
			networkThread.setRunFlag(true);
			myThread.start();
		}
	}

	/**
	 * 判断开始时间是否已到达结束时间。
	 */
	public boolean timeIsOver() {
		// Compares the difference in minutes: end 9:00 against start 9:05 gives -5, which counts
		// as over, and equal times count as over too.
		return (endHour - startHour) * 60 + (endMinute - startMinute) <= 0;
	}

	/**
	 * 将开始时间后移10分钟。
	 */
	public void timeAdd() {
		// 8:55 becomes 9:05; the hour is not wrapped at 24.
		startMinute += 10;
		if (startMinute >= 60) {
			startHour++;
			startMinute -= 60;
		}
	}

	/**
	 * 向myHandler发送一段回放线段的两个端点。
	 */
	public void sendReplyMessage(CarInfoManager point1, CarInfoManager point2) {
		// The segment is queued, not drawn here; drawing happens when myHandler processes
		// REPLY_HISTORY on its looper.
		Message msg = myHandler.obtainMessage();
		msg.what = Constants.REPLY_HISTORY;
		ArrayList<CarInfoManager> line = new ArrayList<CarInfoManager>();
		line.add(point1);
		line.add(point2);
		msg.obj = line;
		myHandler.sendMessage(msg);
	}

	public void createDialog(String title, String message) {
		// The OK button has no listener, so pressing it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext())
				.setTitle(title).setMessage(message)
				.setPositiveButton(R.string.confirm, null);
		Dialog createDialog = builder.create(); 
		// The window type is set before show() so that it applies when the window is first
		// displayed.
		createDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
		createDialog.show(); 
		
	}
	public int getCurReplySpeed() {
		return curReplySpeed;
	}

	public void setCurReplySpeed(int curReplySpeed) {
		this.curReplySpeed = curReplySpeed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back finishes; repeats while the key is held are ignored, and
		// the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// MapView is paused and resumed together with the activity.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stops the replay and any running request. networkThread is nulled, so after a restart
		// the first dataDownLoad only recreates it.
		countDownTimer.cancel();
		if (networkThread != null) {
			networkThread.setRunFlag(false);
			networkThread = null;
			if (myThread != null) {
				Thread temp = myThread;
				myThread = null;
				temp.interrupt();
			}
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Resumes replay with the last timer; because networkThread is now null, data is requested
		// one tick later.
		countDownTimer.start();
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView saves its own state into the same bundle, and onRestoreInstanceState reads it
		// back.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}
}
