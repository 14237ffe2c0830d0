/*
 * Receives risk-SDK heartbeats and keeps only the newest one, as JSON, for a single reader to
 * take. The SDK callback overwrites the slot, and getData hands the slot out and empties it, both
 * under the instance lock.
 */
package com.zalvidor.shentu.sdk.bangcle;

import android.app.Activity;
import android.util.Base64;

import com.bangcle.everisk.core.RiskStubAPI;
import com.zalvidor.shentu.util.CommonUtil;

import org.json.JSONObject;

public class BangcleDelegate {
    private static final BangcleDelegate instance = new BangcleDelegate();

    // 最新的心跳包, 取走后清空
    private String data = "";

    public static BangcleDelegate getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        RiskStubAPI.init(activity, new RiskStubAPI.HeartBeatCallback() {
            @Override
            public void onHeartBeat(byte[] msg, int seed) {
                try {
                    JSONObject json = new JSONObject();
                    // NO_WRAP keeps the Base64 text on one line inside JSON shaped like
                    // {"msg":"...","time":-17}.
                    json.put("msg", Base64.encodeToString(msg, Base64.NO_WRAP));
                    json.put("time", seed);
                    synchronized (BangcleDelegate.this) {
                        data = json.toString();
                    }
                } catch (Exception e) {
                    CommonUtil.printExceptionInfo(e);
                }
            }
        });
    }

    /**
     * Returns "" when no heartbeat has arrived since the last call, so each heartbeat is read at
     * most once.
     */
    public synchronized String getData() {
        String ret = data;
        data = "";
        return ret;
    }

    public void setGuid(long guid) {
        RiskStubAPI.setGuid(guid);
    }
}
