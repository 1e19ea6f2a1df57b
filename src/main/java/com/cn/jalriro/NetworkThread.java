/*
 * Runs one request/response exchange with a server over TCP and reports the result to a Handler.
 * Before running, the caller sets the payload with setSend and sets runFlag to true. run opens the
 * socket from the "landInfo" address if needed, sends a framed Message, stores the parsed reply
 * for getReceivedData and posts DATA_READY. On an I/O error it posts connection-state messages and
 * waits for a reconnection or a network, then clears runFlag, so the loop ends without resending.
 */
package com.cn.jalriro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.cn.sellara.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 网络连接
 *
 */
public class NetworkThread implements Runnable {
	
	private Socket socket;
	private Context context;
	private Handler myHandler;
	private InputStream inputStream;
	private OutputStream outputStream;
	private int messageType;
	private byte[] send;
	private String receivedData;
	private boolean runFlag;
	
	public NetworkThread(Context context, Handler myHandler, int messageType){
		this.context = context;
		this.myHandler = myHandler;
		this.messageType = messageType;
		// Because runFlag starts false, run returns at once unless setRunFlag(true) is called
		// first.
		runFlag = false;		
	}

	@Override
	public void run() {
		while(runFlag){
			Message message = new Message();
			try{
				if(socket == null){
					// A missing port preference gives "", and Integer.valueOf("") throws
					// NumberFormatException; that is not an IOException, so it escapes the catch.
					SharedPreferences preferenceData = context.getSharedPreferences("landInfo", Context.MODE_PRIVATE);
					socket = new Socket(preferenceData.getString("ipAddress", ""),
							Integer.valueOf(preferenceData.getString("port", "")));
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
				}
				// If this one-byte out-of-band write throws, the recovery path runs before the
				// request is written.
				socket.sendUrgentData(0xFF);
				message.sendMessage(outputStream, messageType, send);
				// Blocks until a whole frame arrives or the stream fails.
				receivedData = message.getMessage(inputStream);
				// DATA_READY is also sent when getMessage returned null after a checksum mismatch, so
				// the receiver must check getReceivedData for null.
				myHandler.sendEmptyMessage(Constants.DATA_READY);
				// One finished exchange ends the loop. The socket stays open and, being non-null,
				// is reused by the next run.
				break;
			}catch (IOException e) {
				// If a network is up, the failure is on the connection, so the socket is closed
				// and connectToServer is retried every 3 seconds.
				if(isNetworkAvailable()){
					myHandler.sendEmptyMessage(Constants.netDisconnect);
					try{
						if(socket != null){
							socket.close();
						}
						Thread.sleep(3000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// There is no limit and no runFlag check here; this loop ends only when a
					// connection opens.
					while(true){
						try {
							connectToServer();
							myHandler.sendEmptyMessage(Constants.netConnect);
							runFlag = false;
							break;
						} catch (Exception e2) {
							e2.printStackTrace();
							try{
								Thread.sleep(3000);
							}catch(InterruptedException e3){
								e3.printStackTrace();
							}
						}
					}
				}else{
					myHandler.sendEmptyMessage(Constants.netUnAvailable);
					// Polls every 3 seconds until some network reports CONNECTED; this branch
					// opens no socket.
					while(true){
						if(isNetworkAvailable() == true){
							break;
						}else{
							try{
								Thread.sleep(3000);
							}catch(InterruptedException e4){
								e4.printStackTrace();
							}
						}
					}
					myHandler.sendEmptyMessage(Constants.netAvailable);
					runFlag = false;
				}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 判断网络是否可用
	 * @return true:可用，false:不可用
	 */
	public boolean isNetworkAvailable(){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean flag = false;
		if (manager == null) {
			// With no ConnectivityManager this sends DATA_READY and returns false.
			myHandler.sendEmptyMessage(Constants.DATA_READY);
		}else{
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if(infos != null){
				// One CONNECTED network is enough; a null array counts as unavailable.
				for(int i=0; i<infos.length; i++){
					if(infos[i].getState() == NetworkInfo.State.CONNECTED){
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 连接到服务器: the one that run() reads, the "landInfo" preferences' ipAddress and port
	 * @return 连接成功时为true
	 * @throws Exception
	 */
	public boolean connectToServer() throws Exception {
		SharedPreferences preferenceData = context.getSharedPreferences("landInfo", Context.MODE_PRIVATE);
		SocketAddress socketAddress = new InetSocketAddress(preferenceData.getString("ipAddress", ""),
				Integer.valueOf(preferenceData.getString("port", "")));
		// Replaces the socket field, so the next run uses this connection instead of building its
		// own.
		socket = new Socket();
		// Waits at most 3000 ms and throws on timeout, which makes run's retry loop sleep and try
		// again.
		socket.connect(socketAddress, 3000);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		return true;
	}
	
	public byte[] getSend() {
		return send;
	}


	public void setSend(byte[] send) {
		this.send = send;
	}


	public boolean getRunFlag() {
		return runFlag;
	}


	public void setRunFlag(boolean runFlag) {
		this.runFlag = runFlag;
	}


	public String getReceivedData() {
		return receivedData;
	}


	public void setReceivedData(String receivedData) {
		this.receivedData = receivedData;
	}
	
	
}
