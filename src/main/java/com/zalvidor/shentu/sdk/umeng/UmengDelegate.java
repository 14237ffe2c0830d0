/*
 * Logs the user id, then signs that id in as the Umeng analytics profile.
 */
package com.zalvidor.shentu.sdk.umeng;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.zalvidor.shentu.util.CommonUtil;

public class UmengDelegate {
    public static void reg(Activity activity, String userId) {
        CommonUtil.log("umeng reg: " + userId);
        MobclickAgent.onProfileSignIn(userId);
    }
}
