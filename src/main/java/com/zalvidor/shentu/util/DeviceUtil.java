/*
 * Collects device details: the Android ID, a manufacturer/Bluetooth-name/model label, and a Wi-Fi
 * signal level. Each method returns a fixed fallback when the platform has no data.
 */
package com.zalvidor.shentu.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil
{
    public static String getDeviceId(Context pContext) {
        String aAndroidId = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        String aResult = "";

        // The ID becomes "unknown" only when it equals this fixed value. A null ID fails the
        // equals check and is returned as null.
        if (!"9774d56d682e549c".equals(aAndroidId))
        {
            aResult = aAndroidId;
        }
        else
        {
            aResult = "unknown";
        }
        return aResult;
    }

    public static String getDeviceType() {
        String aResult = "";
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the method returns early, so nothing is logged.
        if(bluetoothAdapter == null) {
            return "unknown";
        }else {
            // The three parts are joined with colons, so a manufacturer A, adapter name B and
            // model C give "A:B:C".
            aResult = Build.MANUFACTURER + ":" 
                + bluetoothAdapter.getName() + ":" 
                + Build.MODEL;
        }
        CommonUtil.log("device type = " + aResult);
        return aResult;
    }

    public static int getNetSignalLevel(Activity pActivity) {
        boolean aIsWifi = false;
        int aNetType = NetUtil.getNetType(pActivity.getBaseContext());
        if(aNetType == 1) {
            aIsWifi = true;
        }
        int aLevelCount = 6;
        // 5 is the fallback for a non-Wi-Fi network or a missing BSSID. With six levels,
        // calculateSignalLevel returns 0 to 5, so the fallback equals the top level.
        int aResult = 5;
        if(aIsWifi) {
            WifiManager aWifiManager = (WifiManager) pActivity.
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo aWifiInfo = aWifiManager.getConnectionInfo();
            if (aWifiInfo.getBSSID() != null) {
                int aRssi = aWifiInfo.getRssi();
                aResult = WifiManager.calculateSignalLevel(aRssi, aLevelCount);
            }
        }
        return aResult;
    }
}
