// Stand-in for Umeng (an analytics service, not served): logs and keeps the signed-in user,
// sends nothing.
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {
    public static String profileId;

    public static void onProfileSignIn(String id) {
        Log.i("MobclickAgent", "onProfileSignIn " + id);
        profileId = id;
    }
}
