/*
 * Copies the level and charging state from each battery broadcast it receives into PlatformSDK's
 * static fields batteryLevel and batteryCharging.
 */
package com.zalvidor.shentu.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zalvidor.shentu.PlatformSDK;

public class BatteryReceiver extends BroadcastReceiver {
    private int lastBattery = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int curLevel = intent.getExtras().getInt("level");//获得当前电量
        int total = intent.getExtras().getInt("scale");//获得总电量

        // The level is written only when it differs from the last one seen. Because lastBattery
        // starts at 0, a first report of 0 leaves PlatformSDK.batteryLevel untouched.
        if ( lastBattery != curLevel ) {
            lastBattery = curLevel;
            PlatformSDK.batteryLevel = lastBattery;
        }

        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Both charging and full count as charging. Discharging, not charging, or a missing status
        // (which defaults to unknown) clear the flag.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            //充电状态
            PlatformSDK.batteryCharging = true;
        } else {
            PlatformSDK.batteryCharging = false;
        }
    }



}
