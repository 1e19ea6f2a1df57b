/*
 * Shows one vehicle's live status (speed and fuel gauges, coordinates, voltage, mileage, time and
 * street address) and refreshes it by polling a server. The car number arrives in the launching
 * intent. A NetworkThread sends it with the current time, and MyHandler receives the replies on
 * the UI thread, parses them with processData and draws them with updateUI. Requests come from a
 * ten-second CountDownTimer that restarts itself, from onResume and from the refresh button. Each
 * request runs on a new Thread and starts only while the NetworkThread's run flag is clear. The
 * back key, the back button and onStop clear that flag, drop the NetworkThread and interrupt any
 * running thread.
 */
package com.cn.beldania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cn.jalsadex.R;
import com.cn.sellara.Constants;
import com.cn.lorbelix.SetReplyTimeDialog;
import com.cn.jalriro.CarInfoManager;
import com.cn.jalriro.NetworkThread;
import com.cn.lorrivex.BaiduMapApiApp;
import com.cn.lorrivex.CarTraceMap;

@SuppressWarnings("deprecation")
public class CarDetailInfo extends Activity {
    /**
     * The three panels under the car number; the pre-draw listener gives them equal heights.
     */
    private LinearLayout linearLayout2 = null;
    private LinearLayout linearLayout3 = null;
    private LinearLayout linearLayout4 = null;
    /**
     * Used to turn the 160 dp reserved below the panels into pixels.
     */
    private DisplayMetrics metrics = null;
    /**
     * Set after the first sizing, so later pre-draw passes leave the panel heights alone.
     */
    private boolean hasMeasured = false;
    private RelativeLayout curLocalLayout = null;
    private RelativeLayout historyLayout = null;
    /**
     * Gauge needles turned by rotatePointer around their bottom centre.
     */
    private ImageView speedPointer = null;
    private ImageView oilmassPointer = null;
    /**
     * Three-digit readouts filled through addSpace.
     */
    private TextView speedNumView = null;
    private TextView oilmassNumView = null;
    /**
     * Show degrees with a trailing degree sign, which the panel listeners strip before parsing.
     */
    private TextView longitudeView = null;
    private TextView latitudeView = null;
    private TextView voltageView = null;
    private TextView mileageView = null;
    private TextView curTimeView = null;
    private TextView curLocalView = null;
    private TextView carNOView = null;
    private ImageButton backToList = null;
    private ImageButton refreshInfo = null;
    /**
     * Shared by the location and history listeners. The car number is put once in onCreate, and
     * the coordinates are overwritten on each tap, so both target screens get all three values.
     */
    private Intent intent = new Intent();
    private Bundle bundle = new Bundle();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before setContentView, and its layout can only be set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_car_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_cardetails);
        
        metrics = getApplicationContext().getResources().getDisplayMetrics();
        linearLayout2 = (LinearLayout)findViewById(R.id.linear2);
        linearLayout3 = (LinearLayout)findViewById(R.id.linear3);
        linearLayout4 = (LinearLayout)findViewById(R.id.linear4);
        // Final so the pre-draw listener below can read the display height.
        final WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        carNOView = (TextView)findViewById(R.id.detail_info_carno);
        // Panel heights depend on the car-number view's measured height, which is known only once
        // layout has run, so the sizing waits for a pre-draw pass.
        ViewTreeObserver treeObserver = carNOView.getViewTreeObserver();
        
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(!hasMeasured){
                    // Display height minus the top of the content area, i.e. the room left below
                    // the status and title bars.
                    int height = winManager.getDefaultDisplay().getHeight()
                            -getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    // Splits what remains after the car number and 160 dp into three, e.g. 1200
                    // px, a 60 px car number and density 2 give (1200 - (60 + 320)) / 3 = 273 px
                    // per panel.
                    int eachLayoutHeight = (height- (carNOView.getHeight()+(int)(160*metrics.density)))/3;
                    System.out.println("height:"+height);
                    RelativeLayout.LayoutParams params = (LayoutParams) linearLayout2.getLayoutParams();
                    params.height = eachLayoutHeight;
                    linearLayout2.setLayoutParams(params);
                    params = (LayoutParams) linearLayout3.getLayoutParams();
                    params.height = eachLayoutHeight;
                    params.width = LayoutParams.MATCH_PARENT;
                    linearLayout3.setLayoutParams(params);
                    params = (LayoutParams) linearLayout4.getLayoutParams();
                    params.height = eachLayoutHeight;
                    params.width = LayoutParams.MATCH_PARENT;
                    linearLayout4.setLayoutParams(params);
                    hasMeasured = true;
                }
                // Returning true lets the pending draw go ahead with the new sizes.
                return true;
            }
        });
        
        curLocalLayout = (RelativeLayout)findViewById(R.id.curLocalLayout);
        historyLayout = (RelativeLayout)findViewById(R.id.historyRecordLayout);
        oilmassPointer = (ImageView)findViewById(R.id.oilmassPointer);
        speedPointer = (ImageView)findViewById(R.id.speedPointer);
        speedNumView = (TextView)findViewById(R.id.speedDigital);
        oilmassNumView = (TextView)findViewById(R.id.oilmassDigital);
        longitudeView = (TextView)findViewById(R.id.longitude);
        latitudeView = (TextView)findViewById(R.id.latitude);
        voltageView = (TextView)findViewById(R.id.voltage);
        mileageView = (TextView)findViewById(R.id.mileage);
        curTimeView = (TextView)findViewById(R.id.curTime);
        curLocalView = (TextView)findViewById(R.id.curLocal);
        backToList = (ImageButton)findViewById(R.id.detail_back);
        refreshInfo = (ImageButton)findViewById(R.id.detail_refresh);
        
        // Acts only when a NetworkThread exists and no request is in flight, so the coordinates
        // read are from a finished reply. The last character (the degree sign) is cut before
        // parsing. Returns false, so the touch is not consumed.
        curLocalLayout.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String latitudeText = latitudeView.getText().toString();
                String longitudeText = longitudeView.getText().toString();
                if(networkThread != null && !networkThread.getRunFlag()){
                    bundle.putFloat("latitude", Float.valueOf(latitudeText.substring(0, latitudeText.length()-1)));
                    bundle.putFloat("longitude", Float.valueOf(longitudeText.substring(0, longitudeText.length()-1)));
                    intent.setClass(CarDetailInfo.this, CarTraceMap.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return false;
            }
        });
        
        // Opens SetReplyTimeDialog with the same coordinates and the car number already in the
        // bundle, under the same idle-request condition.
        historyLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                String latitudeText = latitudeView.getText().toString();
                String longitudeText = longitudeView.getText().toString();
                if(networkThread != null && !networkThread.getRunFlag()){
                    bundle.putFloat("latitude", Float.valueOf(latitudeText.substring(0, latitudeText.length()-1)));
                    bundle.putFloat("longitude", Float.valueOf(longitudeText.substring(0, longitudeText.length()-1)));
                    intent.setClass(CarDetailInfo.this, SetReplyTimeDialog.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        
        // Clears the run flag, drops the NetworkThread, then clears myThread before interrupting
        // it through a local copy, and closes the screen.
        backToList.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(networkThread != null){
                    networkThread.setRunFlag(false);
                    networkThread = null;
                    if(myThread != null){
                        Thread tmp = myThread;
                        myThread = null;
                        tmp.interrupt();
                    }
                }
                finish();
            }
        });
        
        // A Thread can be started only once, so each request wraps the same NetworkThread in a new
        // Thread. The payload is the car number, a comma and getNowTime's stamp. The flag is set
        // before start so triggers that overlap are skipped.
        refreshInfo.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(networkThread != null && !networkThread.getRunFlag()){
                    myThread = new Thread(networkThread);
                    networkThread.setSend((carNo+","+GetNowTime.getNowTime()).getBytes());
                    networkThread.setRunFlag(true);
                    myThread.start();
                }
            }
        });
        
        // The car number comes from the "carInfo" extra and is also forwarded to the screens
        // opened from the panels.
        carNo = getIntent().getStringExtra("carInfo");
        carNOView.setText(carNo);
        bundle.putString("carInfo", carNo);
        // Built here on the UI thread, so the NetworkThread's messages are handled on it and may
        // touch views.
        myHandler = new MyHandler();
        networkThread = new NetworkThread(CarDetailInfo.this, myHandler, 3);
        // Ten-second countdown with empty ticks. onFinish sends a request if none is running, or
        // builds a new NetworkThread if it was dropped, then restarts the timer. This polls every
        // ten seconds until onStop cancels it.
        downTimer = new CountDownTimer(1000*10, 1000){
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                try{
                    if(networkThread == null){
                        networkThread = new NetworkThread(CarDetailInfo.this, myHandler, 3);
                    }
                    else{
                        if(!networkThread.getRunFlag()){
                            myThread = new Thread(networkThread);
                            networkThread.setSend((carNo+","+GetNowTime.getNowTime()).getBytes());
                            networkThread.setRunFlag(true);
                            myThread.start();
                        }
                    }
                    downTimer.start();
                }catch(Exception ex){ex.printStackTrace();}
            }
        }.start();
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts, not the repeats sent while the key is held.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
            if(networkThread != null){
                networkThread.setRunFlag(false);
                networkThread = null;
                if(myThread != null){
                    Thread tmp = myThread;
                    myThread = null;
                    tmp.interrupt();
                }
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // After onStop dropped the NetworkThread a new idle one is made here, and the next timer
        // finish sends the request. Otherwise an idle thread is sent a request at once.
        if(networkThread == null ){
            networkThread = new NetworkThread(CarDetailInfo.this, myHandler, 3);
        }
        else{
            if(!networkThread.getRunFlag()){
                myThread = new Thread(networkThread);
                networkThread.setSend((carNo+","+GetNowTime.getNowTime()).getBytes());
                networkThread.setRunFlag(true);
                myThread.start();
            }
        }
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        if(networkThread != null){
            networkThread.setRunFlag(false);
            networkThread = null;
            if(myThread != null){
                Thread tmp = myThread;
                myThread = null;
                tmp.interrupt();
            }
        }
        // No polling while stopped; onRestart starts the countdown again.
        downTimer.cancel();
        super.onStop();
    }
    
    @Override
    protected void onRestart() {
        downTimer.start();
        super.onRestart();
    }

    /**
     * Handles NetworkThread messages on the UI thread and holds the parsing, gauge and address
     * helpers they use.
     */
    class MyHandler extends Handler{
        /**
         * Field initialisers run before the constructor body, so the check below can use this
         * reference.
         */
        private BaiduMapApiApp mapApiApp = (BaiduMapApiApp)getApplication();
        
        public MyHandler() {
            // The map manager lives on the application object. It is created and initialised at
            // most once and then shared, and reverse geocoding in updateUI depends on it.
            if (mapApiApp.mBMapMan == null) {
                mapApiApp.mBMapMan = new BMapManager(getApplication());
                mapApiApp.mBMapMan.init(new BaiduMapApiApp.MyGeneralListener());
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case Constants.DATA_READY:
                    String temp = null;
                    if(networkThread != null){
                        // Reads the reply the NetworkThread has just stored; a dropped
                        // NetworkThread leaves temp null and nothing is drawn.
                        temp = networkThread.getReceivedData();
                    }
                    if(temp != null){
                        CarInfoManager tmp;
                        try{
                            // The first two characters are removed here, and processData then
                            // trims one character from each end before splitting.
                            tmp = processData(temp.substring(2));
                        }catch(NumberFormatException | IndexOutOfBoundsException ex){
                            // A reply with a bad field or no body leaves the screen as it was.
                            tmp = null;
                        }
                        if(tmp != null){
                            updateUI(tmp);
                        }
                    }
                    break;
                default:break;
            }
            // Any code other than disconnect or unavailable ends the current request: the flag is
            // cleared so the next trigger can start a new thread, and the running one is
            // interrupted.
            if(msg.what != Constants.netDisconnect && msg.what != Constants.netUnAvailable){
                if(networkThread != null){
                    networkThread.setRunFlag(false);
                    if(myThread != null){
                        Thread tmp = myThread;
                        myThread = null;
                        tmp.interrupt();
                    }
                }
            }
            super.handleMessage(msg);
        }
        
        /**
         * 将从服务器接收到的数据解析为车辆信息
         * @param temp  从服务器端接收的数据
         * @return 车辆信息，字段不足时为null
         */
        public CarInfoManager processData(String temp) {
            // Drops the first and last character and splits into at most 11 fields, so the last
            // field keeps any commas. At least 9 fields are needed. A non-numeric numeric field
            // throws NumberFormatException, which handleMessage catches.
            String[] parseData = temp.substring(1, temp.length()-1).split(",", 11);
            CarInfoManager carInfo = new CarInfoManager();
            if(parseData.length >= 9){
                carInfo.setCurTime(parseData[0]);
                carInfo.setLatitude(Float.valueOf(parseData[1]));
                carInfo.setLongitude(Float.valueOf(parseData[2]));
                carInfo.setVelocity(Integer.valueOf(parseData[3]));
                carInfo.setAngle(Float.valueOf(parseData[4]));
                carInfo.setLocate(Float.valueOf(parseData[5]));
                carInfo.setMiles(Integer.valueOf(parseData[6]));
                carInfo.setOilmass(Integer.valueOf(parseData[7]));
                carInfo.setVoltage(Float.valueOf(parseData[8]));
                // Fields 10 and 11 are optional; without field 10 the address is looked up in
                // updateUI.
                if(parseData.length > 9){
                    carInfo.setCurLocal(parseData[9]);
                }
                if(parseData.length > 10){
                    carInfo.setAccStatus(parseData[10]);
                }
                /*
                 * 将经纬度转为百度地图的地址形式
                 */
                GeoPoint baiduPoint = carInfo.addressConvert();
                // addressConvert yields micro-degrees, so dividing by 1e6 gives degrees, e.g.
                // 31230000 becomes 31.23.
                carInfo.setLatitude((float)(baiduPoint.getLatitudeE6()/1e6));
                carInfo.setLongitude((float)(baiduPoint.getLongitudeE6()/1e6));
            }
            else carInfo = null;
            return carInfo;
        }
        
        /**
         * 根据从服务器端获取的速度和剩余油量信息更新车辆详情页面的数据和指针转动角度
         * @param carInfo 车辆详细信息
         */
        public void updateUI(CarInfoManager carInfo) {
            // Speed turns 1.5° per unit and fuel 0.4°, starting at minAngle plus the deviation
            // (-117°). Speed 80 gives 120 - 117 = 3°, and fuel 300 gives 3° too. Speed above 158
            // or fuel above 592 passes 120° and is clamped.
            float velocityAngle = (carInfo.getVelocity()*1.5f+minAngle+angleDeviation);
            float oilmassAngle = (carInfo.getOilmass()*0.4f+minAngle+angleDeviation);
            if(velocityAngle > maxAngle){
                velocityAngle = maxAngle;
            }
            if(oilmassAngle > maxAngle){
                oilmassAngle = maxAngle;
            }
            // Each animation starts from the previous target angle, so the needle sweeps on from
            // where it stopped; both start at 0 before the first reply.
            rotatePointer(speedPointer, oldSpeedAngle, velocityAngle);
            oldSpeedAngle = velocityAngle;
            rotatePointer(oilmassPointer, oldOilmassAngle, oilmassAngle);
            oldOilmassAngle = oilmassAngle;
            
            speedNumView.setText(addSpace(String.valueOf(carInfo.getVelocity())));
            oilmassNumView.setText(addSpace(String.valueOf(carInfo.getOilmass())));
            // The degree sign added here is the last character the panel listeners remove.
            longitudeView.setText(String.valueOf(carInfo.getLongitude())+"°");
            latitudeView.setText(String.valueOf(carInfo.getLatitude())+"°");
            voltageView.setText(String.valueOf(carInfo.getVoltage())+"V");
            mileageView.setText(String.valueOf(carInfo.getMiles())+"km");
            curTimeView.setText(String.valueOf(carInfo.getCurTime()));
            // Lets an address longer than the view be scrolled.
            curLocalView.setMovementMethod(ScrollingMovementMethod.getInstance());
            String curLocal = carInfo.getCurLocal();
            // With no address in the reply, a reverse geocode is started. It answers later through
            // MySearchListener, which overwrites the view, so the setText below shows the value
            // held now.
            if(curLocal == null){
                try{
                    MKSearch mSearch = new MKSearch();
                    mSearch.init(mapApiApp.mBMapMan, new MySearchListener(carInfo));
                    // GeoPoint takes integer micro-degrees, hence the multiplication by 1e6.
                    mSearch.reverseGeocode(new GeoPoint((int)(carInfo.getLatitude()*1e6), (int)(carInfo.getLongitude()*1e6)));
                }catch(Exception ex){
                    // If the lookup cannot even be started, the cannot-resolve text is stored and
                    // shown instead.
                    carInfo.setCurLocal(CarDetailInfo.this.getResources().getString(R.string.cannot_resolve));
                }
            }
            curLocalView.setText(carInfo.getCurLocal());
            curLocalView.setClickable(false);
            curLocalView.clearFocus();
        }
        
        /**
         * 主要用于实现车速和油量指针的转动效果
         * @param target 旋转角度对象
         * @param oldAngle  原始角度
         * @param angle 要转至的角度
         */
        public void rotatePointer(ImageView target, float oldAngle, float angle){
            AnimationSet set = new AnimationSet(true);
            // Pivot at half the width and the full height, i.e. the needle's bottom centre.
            // fillAfter keeps it at the end angle once the animation stops.
            RotateAnimation animate = new RotateAnimation(oldAngle, angle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            set.addAnimation(animate);
            set.setFillAfter(true);
            target.startAnimation(set);
        }
        
        /**
         * 主要用于油量数量和车速数值的显示，如只接收到一位数字的车速，则在其前面补两个零，
         * 补全后每个数字之间补上一个空格，如130显示为1 3 0
         * @param temp 油量或车速数值
         * @return 添加空格后的字符串
         */
        public String addSpace(String temp){
            // Pads to three digits and puts a space after each, trailing one included, e.g. "7"
            // becomes "007" and then "0 0 7 ".
            String result = new String();
            int len = temp.length();
            if(len < 3){
                for(int i = len; i < 3; i++){
                    temp = "0" + temp;
                }
            }
            char[] tmpSpeedDigital = temp.toCharArray();
            for(int i = 0; i < 3; i++){
                result += tmpSpeedDigital[i]+" ";
            }
            return result;
        }
    }
    
    /**
     * 反向地理编码的结果：保存到对应的车辆信息并显示在当前位置栏
     */
    class MySearchListener implements MKSearchListener {
        /**
         * The object passed in by the updateUI call that began the lookup, so the found address is
         * stored on that same reply.
         */
        private CarInfoManager carInfo;
        
        public MySearchListener(CarInfoManager carInfo) {
            this.carInfo = carInfo;
        }
        
        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError) {
            // A non-zero error code or no result shows the cannot-resolve text and leaves the car
            // info unchanged.
            if (iError != 0 || result == null) {
                curLocalView.setText(R.string.cannot_resolve);
                return;
            }
            carInfo.setCurLocal(result.strAddr);
            curLocalView.setText(result.strAddr);
        }
    }
    
    /**
     * True only for a non-null, non-empty string.
     */
    public boolean stringIsAvailable(String temp){
        return temp != null && temp.length() != 0;
    }
    
    /**
     * The needles sweep between -120° and 120°.
     */
    private final int maxAngle = 120;
    private final int minAngle = -120;
    private final int initSpeed = 80;
    private final int initOilmass = 300;
    /**
     * Added to every computed needle angle.
     */
    private final int angleDeviation = 3;
    
    /**
     * Last angles the needles were turned to; the next animation starts from them.
     */
    private float oldSpeedAngle;
    private float oldOilmassAngle;
    private String carNo;
    /**
     * Null after a stop until onResume or the timer builds a new one.
     */
    private NetworkThread networkThread;
    /**
     * The thread running the current request, or null when none is running.
     */
    private Thread myThread;
    private CountDownTimer downTimer;
    private MyHandler myHandler;
}
