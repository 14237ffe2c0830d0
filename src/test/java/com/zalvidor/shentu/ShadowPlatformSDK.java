/*
 * Robolectric swaps these bodies in for PlatformSDK's native methods, so tests run without the
 * game library. Each call becomes one text line, such as "onWeChatShare true", that tests assert
 * on.
 */
package com.zalvidor.shentu;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native game library: prints and keeps each call the app makes into it.
 */
@Implements(PlatformSDK.class)
public class ShadowPlatformSDK {
    /**
     * Static and shared by all tests; GameTest clears it in setUp, so it holds only the current
     * test's calls.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onWechatAuthResult(int code, String authCode) {
        record("onWechatAuthResult " + code + " " + authCode);
    }

    @Implementation
    protected static void onWeChatShare(boolean isSuccess) {
        record("onWeChatShare " + isSuccess);
    }

    @Implementation
    protected static void onBancleHeartBeat(int seed, int length, byte[] msg) {
        // The bytes become text in the platform charset, so a heartbeat shows up as its readable
        // message.
        record("onBancleHeartBeat " + seed + " " + length + " " + new String(msg));
    }

    @Implementation
    protected static void umengFinishPay(int source) {
        record("umengFinishPay " + source);
    }

    private static void record(String call) {
        System.out.println("[game] PlatformSDK." + call);
        calls.add(call);
    }
}
