/*
 * Logs under the "shentu" tag and splits ;-joined URL lists.
 */
package com.zalvidor.shentu.util;

import android.util.Log;

import java.util.ArrayList;

public class CommonUtil {
    private static final String TAG = "shentu";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    public static void splitUrlToList(String url, ArrayList<String> list) {
        // split drops trailing empty parts: "a;b;" adds a and b, while "a;;b" adds a, "" and b.
        String urls[] = url.split(";");
        for (int i = 0; i < urls.length; i++) {
            list.add(urls[i]);
        }
    }
}
