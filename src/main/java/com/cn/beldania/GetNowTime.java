/*
 * Builds the local-time stamp sent with each car status request.
 */
package com.cn.beldania;

import android.text.format.Time;

public class GetNowTime {
    public static String getNowTime(){
        String mTimezone = Time.getCurrentTimezone();
        Time t = new Time(mTimezone);
        t.setToNow();
        // Time counts months from zero, hence +1. Only minutes are padded, so hour 9, minute 5
        // gives "9:05".
        String now = String.valueOf(t.year)+"/"+String.valueOf(t.month+1)+"/"
                +String.valueOf(t.monthDay)+" "+String.valueOf(t.hour)+":"
                +(t.minute<10 ? ("0"+t.minute) : t.minute);
        return now;
    }
}
