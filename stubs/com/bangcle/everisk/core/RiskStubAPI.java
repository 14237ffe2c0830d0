// Stand-in for the Bangcle risk SDK (a risk service, not served): once started it hands its
// callback a heartbeat packet built from the player's id and the time, at once and then every
// 30 seconds on the main looper.
package com.bangcle.everisk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RiskStubAPI {
    public interface HeartBeatCallback {
        void onHeartBeat(byte[] msg, int seed);
    }

    private static long guid;

    public static String getFuncStackInfo() {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    public static void init(Context context, final HeartBeatCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Runnable() {
            @Override
            public void run() {
                int seed = (int) (System.currentTimeMillis() / 1000);
                callback.onHeartBeat(("everisk:" + guid + ":" + seed).getBytes(), seed);
                handler.postDelayed(this, 30 * 1000);
            }
        }.run();
    }

    public static void setGuid(long id) {
        guid = id;
    }
}
