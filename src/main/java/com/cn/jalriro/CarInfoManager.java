/*
 * Holds one vehicle status snapshot (time, position, speed, heading, position error, mileage,
 * fuel, battery voltage, address and ACC state) as a serializable bean, and turns its WGS84
 * latitude and longitude into a Baidu map point. Setters fill the fields independently.
 * addressConvert reads only latitude and longitude, so those two must be set first, or it converts
 * the default 0,0.
 */
package com.cn.jalriro;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.Serializable;

public class CarInfoManager implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String curTime;  //当前时间
	private float latitude;    //纬度
	private float longitude;   //经度
	private int velocity;    //当前车速, 单位:km/h
	private float angle;    //车辆前进方向角度,单位:度
	private float locate;    //经纬度误差,单位:M
	private int miles;      //当前总里程，单位：m
	private int oilmass;    //总油量，单位：L
	private float voltage;  //电瓶电压，单位：V
	private String curLocal;  //服务端查询的当前地址
	private String accStatus;  //acc状态(on:开，off：关)
	
	public String getCurTime() {
		return curTime;
	}
	public void setCurTime(String curTime) {
		this.curTime = curTime;
	}
	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public int getVelocity() {
		return velocity;
	}
	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public float getLocate() {
		return locate;
	}
	public void setLocate(float locate) {
		this.locate = locate;
	}
	public int getMiles() {
		return miles;
	}
	public void setMiles(int miles) {
		this.miles = miles;
	}
	public int getOilmass() {
		return oilmass;
	}
	public void setOilmass(int oilmass) {
		this.oilmass = oilmass;
	}
	public float getVoltage() {
		return voltage;
	}
	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}
	public String getCurLocal() {
		return curLocal;
	}
	public void setCurLocal(String curLocal) {
		this.curLocal = curLocal;
	}
	public String getAccStatus() {
		return accStatus;
	}
	public void setAccStatus(String accStatus) {
		this.accStatus = accStatus;
	}
	
	public GeoPoint addressConvert(){
		// GeoPoint takes int microdegrees with latitude first, so 39.9 becomes 39900000. The cast
		// truncates toward zero, and a float keeps only about seven significant digits, so the
		// last microdegree digits may be off.
		GeoPoint oldPoint = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
		// Maps the WGS84 point into Baidu's coordinate system for display; latitude and longitude
		// in this object keep their original values.
		GeoPoint newPoint = CoordinateConvert.fromWgs84ToBaidu(oldPoint);
		return newPoint;
	}
	
	
	
}
