/*
 * Hosts the game engine in a Cocos2dx activity launched with a JSON string extra, and loads native
 * libraries from that data before the engine's own onCreate runs. It keeps the screen on and the
 * navigation bar hidden, registers battery and WechatDelegate receivers, and binds to STService
 * through ISTAidlInterface. A daemon Timer polls the service's getData from its own thread.
 * Non-empty data is decoded and queued onto the GL thread, where PlatformSDK.onBancleHeartBeat
 * receives the bytes. Payment outcomes arrive through onActivityResult and onIpaynowTransResult,
 * and a success calls PlatformSDK.umengFinishPay. onDestroy removes the receivers, the binding and
 * the timer.
 */
package com.zalvidor.shentu.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.zalvidor.shentu.ISTAidlInterface;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.STMainApplication;
import com.zalvidor.shentu.broadcastReceiver.BatteryReceiver;
import com.zalvidor.shentu.services.STService;
import com.zalvidor.shentu.util.CommonUtil;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;
import org.json.JSONObject;

public class STGameActivity extends Cocos2dxActivity implements ReceivePayResult {
    private WechatDelegate            wxReceiver;
    private BatteryReceiver           batteryReceiver;
    private Timer                     timer;
    /**
     * Static, so it is shared by every instance. It is created on the main thread in onCreate,
     * which makes posted runnables run on the UI thread.
     */
    private static Handler sHandler;

    /**
     * Set and cleared by mConnection's callbacks on the main thread, and read from the timer
     * thread. It is null until the service connects and again after a disconnect.
     */
    public  ISTAidlInterface    iRemoteService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtil.log("STGameActivity onCreate");

        // Each value stays empty if its key is missing or the extra is absent. getString throws
        // and the rest of the try block is skipped, including every native library load.
        String jsonString = "";
        String channelId  = "";
        String stPoint    = "";
        String soPath     = "";
        try {
            Intent intent = getIntent();
            String jsonData = intent.getStringExtra("jsonData");
            CommonUtil.log(jsonData);

            // A missing "jsonData" extra makes this parse throw, which is caught below.
            JSONObject json = new JSONObject(jsonData);
            soPath = json.getString("soPath");
            WechatDelegate.appID = json.getString("wxAppId");
            channelId = json.getString("agentId");

            jsonString = json.getString("userInfo");
            stPoint = json.getString("stPoint");


            // These load before super.onCreate further down, so the native code is already present
            // when the base activity sets up the engine. System.load needs soPath to be an
            // absolute file path.
            System.loadLibrary("fmod"       );
            System.loadLibrary("fmodstudio" );
            System.loadLibrary("amr-codec"  );
            CommonUtil.log("load network so");
            CommonUtil.log("load so path = " + soPath);
            System.load(soPath);
        } catch (Exception e) {
            CommonUtil.printExceptionInfo(e);
        }



            // Keeps the display on for as long as this window is visible.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.onCreate(savedInstanceState);

            // 进程id
            int pid = android.os.Process.myPid();
            CommonUtil.log("STGameActivity pid = " + pid);


            CrashReport.setAppChannel(this, channelId);

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryReceiver = new BatteryReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state right away as well as later changes.
            registerReceiver(batteryReceiver, batteryFilter);

            IntentFilter wxFilter = new IntentFilter();
            wxFilter.addAction("com.zalvidor.shentu.wechat.auth");  //授权与登录用的
            wxFilter.addAction("com.zalvidor.shentu.wechat.share"); //分享用的
            wxFilter.addAction("com.zalvidor.shentu.wechat.pay");   //支付用的
            wxReceiver = new WechatDelegate();
            // On API 33 and up the platform overload takes RECEIVER_NOT_EXPORTED directly. Older
            // versions go through ContextCompat with the same flag, so the receiver is registered
            // as not exported in both cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(wxReceiver, wxFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, wxReceiver, wxFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            FMOD.init(this);

            PlatformSDK.init(this);

            // The user info and point string are stored in static PlatformSDK fields after
            // PlatformSDK.init, for the rest of the game code to read.
            if (jsonString != null)
            {
                PlatformSDK.accountInfo = jsonString;
            }

            if (stPoint != null)
            {
                PlatformSDK.stPoint = stPoint;
            }

            sHandler = new Handler();
            // Hides the bars on the next pass of the main loop, after the window set up by
            // super.onCreate exists.
            sHandler.post(mHideRunnable);

            UIChangeListener();

            String mkey = STMainApplication.getInstance().getUmengKey();
            if (mkey != null && !mkey.isEmpty())
            {
                CommonUtil.log("umeng init: " + mkey + " : " + STMainApplication.getInstance().getUmengChanel());

                UMConfigure.init(this, mkey ,STMainApplication.getInstance().getUmengChanel() , UMConfigure.DEVICE_TYPE_PHONE,null);
            }

            // BIND_AUTO_CREATE starts STService if needed. The binder arrives later in
            // mConnection, so iRemoteService is still null when this method returns.
            Intent bindIntent = new Intent(this,STService.class);
            bindIntent.setAction(ISTAidlInterface.class.getName());
            bindService(bindIntent, mConnection, BIND_AUTO_CREATE);

            // Timer(true) runs on a daemon thread. A delay of 0 and a period of 30 * 1000 ms mean
            // one run right away and then one every 30 seconds. The first run usually finds
            // iRemoteService still null and does nothing.
            timer = new Timer(true);
            timer.schedule(new BangcleTimerTask(this),0,30 * 1000);
    }

    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideNavigationBar();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CommonUtil.log("onServiceConnected()");
            // This is a direct reference when STService runs in this process, and a Proxy over the
            // binder otherwise.
            iRemoteService = ISTAidlInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CommonUtil.log("Service has unexpectedly disconnected");
            iRemoteService = null;
        }
    };


    @Override
    protected void onDestroy() {

        // Timer.cancel comes last and does not interrupt a run already in progress, so one poll
        // may still finish after the service is unbound.
        FMOD.close();
        super.onDestroy();
        unregisterReceiver(wxReceiver);
        unregisterReceiver(batteryReceiver);
        unbindService(mConnection);
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Fires on every system UI visibility change, such as a swipe that reveals the bars, and posts
     * the hide again through sHandler.
     */
    public void UIChangeListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                sHandler.post(mHideRunnable);
            }
        });
    }

    public void hideNavigationBar() {
        int options;
        // API 19 and up get six immersive flags; older versions get the same six plus
        // SYSTEM_UI_FLAG_LOW_PROFILE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            options =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;// hide navigation bar

        }
        getWindow().getDecorView().setSystemUiVisibility(options);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the hidden bars whenever the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Every key is reported as unhandled and super.onKeyDown is never called, so the base
        // class's key-down handling does not run here.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CommonUtil.log("onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // A null result intent returns early, which also skips super.onActivityResult.
        if (data == null)
        {
            return;
        }

        // 处理微信返回处理
        Bundle bundle = data.getExtras();
        String result = bundle != null ? bundle.getString("resultCode") : null;
        // TextUtils.isEmpty also covers null, and the comparison ignores case, so "SUCCESS" counts
        // the same as "success".
        if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("success"))
        {
            CommonUtil.log("wechat pay success");
            PlatformSDK.umengFinishPay(9);
        }

        else
        {
            CommonUtil.log("wechat not pay");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 重写支付回调方法<br>
     *
     * @param  payResponseParams
     *            ResponseParams对象
     */
    @Override
    public void onIpaynowTransResult(ResponseParams payResponseParams)
    {
        // Only "00" (the success message) has an effect beyond logging: it calls umengFinishPay.
        // "02" logs a cancel, "01" logs a failure with errorCode and respMsg, "03" logs an unknown
        // state with respMsg, and any other code logs the raw values.
        String respCode = payResponseParams.respCode;
        String errorCode = payResponseParams.errorCode;
        String respMsg = payResponseParams.respMsg;
        StringBuilder msg = new StringBuilder();
        if (respCode.equals("00"))
        {
            msg.append("交易状态:成功");
            PlatformSDK.umengFinishPay(9);
        }
        else if (respCode.equals("02"))
        {
            msg.append("交易状态:取消");
        }
        else if (respCode.equals("01"))
        {
            msg.append("交易状态:失败").append("\n").append("错误码:").append(errorCode).append("原因:" + respMsg);
        }
        else if (respCode.equals("03"))
        {
            msg.append("交易状态:未知").append("\n").append("原因:" + respMsg);
        }
        else
        {
            msg.append("respCode=").append(respCode).append("\n")
                    .append("respMsg=").append(respMsg);
        }

        CommonUtil.log(msg.toString());
    }

    /**
     * An inner class, so it reads the enclosing activity's iRemoteService each time it runs on the
     * timer thread.
     */
    private class BangcleTimerTask extends TimerTask {
        private STGameActivity activity;

        BangcleTimerTask(STGameActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if (iRemoteService != null)
            {
                try {
                    // A blocking binder call made on the timer thread, so a slow service delays
                    // the next poll rather than the UI.
                    String data = iRemoteService.getData();
                    if (data != null && !data.isEmpty()) {

                        CommonUtil.log("iRemoteService get data");

                        // A one-shot skip: when the flag is set, this non-empty result is dropped
                        // and the flag is cleared, so exactly one delivery is discarded per
                        // setting.
                        if (PlatformSDK.dropBangleData)
                        {
                            PlatformSDK.dropBangleData = false;
                            return;
                        }

                        // Expects a JSON object with a Base64 "msg" string. optInt returns 0 when
                        // "time" is absent or not a number. Bad JSON or Base64 throws, and the
                        // catch below handles it.
                        JSONObject json = new JSONObject(data);

                        byte[] msg = Base64.decode(json.getString("msg"), Base64.DEFAULT);
                        int time = json.optInt("time");


                        // queueEvent runs the runnable on the GL render thread, which is where
                        // PlatformSDK.onBancleHeartBeat is called from.
                        activity.getGLSurfaceView().queueEvent(new BangcleHeartBeatRunnable(time, msg));
                    }
                } catch (Exception e)
                {
                    // A RemoteException, a parse error or a decode error is only logged; the next
                    // tick tries again.
                    CommonUtil.log(e.toString());
                }
            }
        }
    }

    /**
     * Static and immutable after construction, so it carries the time value and bytes from the
     * timer thread to the GL thread without touching the activity.
     */
    private static class BangcleHeartBeatRunnable implements Runnable {
        private int seed;
        private byte[] msg;

        BangcleHeartBeatRunnable(int seed, byte[] msg)
        {
            this.seed = seed;
            this.msg  = msg;
        }

        @Override
        public void run()
        {
            // The array length is passed separately, alongside the array itself.
            PlatformSDK.onBancleHeartBeat(seed, msg.length, msg);
        }
    }
}
