/*
 * Bridges Java and the native game library. Its static fields hold the account, the point, the
 * battery state and a heartbeat-drop flag that both sides read. Its native methods carry WeChat
 * sign-in, share, risk-heartbeat and payment results to the library. init keeps the activity and
 * passes it to WechatDelegate.
 */
package com.zalvidor.shentu;

import android.app.Activity;

import com.zalvidor.shentu.wxapi.WechatDelegate;

/**
 * 游戏桥接: the native game library loaded from soPath implements the native methods.
 */
public class PlatformSDK {
    public static String accountInfo = "";
    public static String stPoint = "";
    public static int batteryLevel = 0;
    public static boolean batteryCharging = false;
    /**
     * GameTest sets this true and expects the next heartbeat delivery to be skipped and the flag
     * reset to false.
     */
    public static boolean dropBangleData = false;

    private static Activity mActivity;

    public static void init(Activity activity) {
        mActivity = activity;
        WechatDelegate.init(activity);
    }

    public static native void onWechatAuthResult(int code, String authCode);

    public static native void onWeChatShare(boolean isSuccess);

    public static native void onBancleHeartBeat(int seed, int length, byte[] msg);

    public static native void umengFinishPay(int source);
}
