/*
 * Shared constants: the history database's file name, version, table and column names, the default
 * server settings, and the codes carried in Message.what from the network thread to its handlers.
 */
package com.cn.sellara;

public class Constants {
    public static final String DATABASE_NAME = "datastorage.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "history";
    public static final String KEY_ID = "id";
    public static final String CAR_NO = "carno";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CUR_TIME = "curtime";
    public static final String ipAddressDefault = "203.0.113.36";
    public static final String portDefault = "9123";
    public static final String ipAddress = "";
    public static final String port = "";
    
    /*
     * 消息代码
     */
    //消息所携数据准备好
    public static final int DATA_READY = 0;
    //监测网络可用
    public static final int netAvailable = 1;
    //网络不可用
    public static final int netUnAvailable = 2;
    //没有连接网络
    public static final int netDisconnect = 3;
    //网络已连接
    public static final int netConnect = 4;
    //消息所携数据为历史请求应答
    public static final int REPLY_HISTORY = 5;
    //应答为空消息
    public static final int EMPTY_MESSAGE = 6;
    //应答已结束
    public static final int REPLY_FINISHED = 7;
}
