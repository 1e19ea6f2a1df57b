/*
 * Application subclass that starts the Baidu map engine when the process starts and keeps itself
 * in a static field, so that listeners can reach the application context. initEngineManager
 * creates a BMapManager once and initialises it with MyGeneralListener. That listener shows toasts
 * on network errors and clears m_bKeyRight when key verification fails.
 */
package com.cn.lorrivex;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class BaiduMapApiApp extends Application {
	
	private static BaiduMapApiApp mBMapApp = null;
	public BMapManager mBMapMan = null;
	/**
	 * Starts true, and only error 300 in onGetPermissionState sets it to false; nothing in this
	 * class sets it back.
	 */
	public boolean m_bKeyRight = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before initEngineManager, because its failure toast calls getInstance.
		mBMapApp = this;
		initEngineManager(this);
	}
	
	public void initEngineManager(Context context) {
		// An existing manager is reused, but init runs on every call.
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(context);
		}
		if (!mBMapMan.init(new MyGeneralListener())) {
			Toast.makeText(BaiduMapApiApp.getInstance().getApplicationContext(), 
					"BMapManager  \u9352\u6fc6\ue78a\u9356\u682d\u654a\u7487\ufffd", Toast.LENGTH_LONG).show();
		}
	}
	
	public static BaiduMapApiApp getInstance() {
		return mBMapApp;
	}
	
	public static class MyGeneralListener implements MKGeneralListener {
		/**
		 * Only codes 2 and 3 show a toast; any other value is ignored.
		 */
		@Override
		public void onGetNetworkState(int iError) {
	        // 2:网络连接错误, 3:网络数据错误
	        if (iError == 2) {
	              Toast.makeText(BaiduMapApiApp.getInstance().getApplicationContext(),
	                   "\u93ae\u3127\u6b91\u7f03\u6220\u7cb6\u9351\u6d2a\u654a\u935f\ufe3c\u7d12",
	                   Toast.LENGTH_LONG).show();
	        } else if (iError == 3) {
	              Toast.makeText(BaiduMapApiApp.getInstance().getApplicationContext(),
	                   "\u6748\u64b3\u53c6\u59dd\uff47\u2018\u9428\u52ec\ue5d1\u7ef1\u3221\u6f6f\u6d60\u8bb9\u7d12",
	                   Toast.LENGTH_LONG).show();
	        }
		}

		@Override
		public void onGetPermissionState(int iError) {
			// 300:授权Key验证失败
			if (iError == 300) {
				Toast.makeText(BaiduMapApiApp.getInstance().getApplicationContext(),
						"\u7487\u5cf0\u6e6aBaiduMapApiApp\u93c2\u56e6\u6b22\u6748\u64b3\u53c6\u59dd\uff47\u2018\u9428\u52ec\u5dff\u93c9\u50c8ey\u951b",
						Toast.LENGTH_LONG).show();
				// Reached through getInstance because this nested class is static and has no
				// reference to the application.
				BaiduMapApiApp.getInstance().m_bKeyRight = false;
			}
		}
	}
}
