// Stand-in for Umeng (an analytics service, not served): logs and keeps its settings, sends
// nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static String appKey;
    public static String channel;

    public static void init(Context context, String key, String chanel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init key = " + key + " channel = " + chanel + " deviceType = " + deviceType);
        appKey = key;
        channel = chanel;
    }
}
