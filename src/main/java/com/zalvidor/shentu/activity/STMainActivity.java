/*
 * A Flutter activity that acts as the native side of the app's entry screen. It registers plugins
 * on a cached engine and asks for runtime permissions. Once those are settled,
 * finishRequestPermission starts BangcleDelegate, UMConfigure and, when enabled, the update
 * manager. FlutterToGameReceiver turns four in-app broadcasts into actions: launching
 * STGameActivity with its JSON, registering a user, updating the app, or sharing through
 * WechatDelegate. Both receivers registered in onCreate are removed in onDestroy.
 */
package com.zalvidor.shentu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.bangcle.everisk.core.RiskStubAPI;
import com.hzyotoy.base.util.ScreenUtil;
import com.umeng.commonsdk.UMConfigure;
import com.zalvidor.shentu.STMainApplication;
import com.zalvidor.shentu.common.Constants;
import com.zalvidor.shentu.manager.AppUpdateManager;
import com.zalvidor.shentu.manager.PermissionManager;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;
import com.zalvidor.shentu.util.CommonUtil;
import com.zalvidor.shentu.util.NavigationBar;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.json.JSONObject;

public class STMainActivity extends FlutterActivity {
  private WechatDelegate wxReceiver;

  FlutterToGameReceiver flutterReceiver;

  private PermissionManager            permissionManager;                                              //动态权限管理

  private NavigationBar navigationBar;  //底部按键隐藏

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The engine must already be in FlutterEngineCache under "shentu_engine_id"; the cache returns
    // null for an id that was never put.
    GeneratedPluginRegistrant.registerWith(FlutterEngineCache.getInstance().get("shentu_engine_id"));
    navigationBar = new NavigationBar(this);

    ScreenUtil.init(this);

    flutterReceiver = new FlutterToGameReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("jumpToGame");
    intentFilter.addAction("umengReg");
    intentFilter.addAction("upgradeApp");
    intentFilter.addAction("wxShare");
    // Same API split as the WechatDelegate registration below: both paths register the receiver as
    // not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(flutterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      ContextCompat.registerReceiver(this, flutterReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    //动态权限申请
    permissionManager = new PermissionManager(this, new PermissionManager.OnFinishRequestListener() {
      @Override
      public void onFinish() {
        finishRequestPermission();
      }
    });

    // finishRequestPermission runs either directly here or from the listener once the manager
    // finishes its requests, so startup continues on both paths.
    if (permissionManager.hasPermissionsToApply()) {
      permissionManager.requestPermissions();
    } else {
      finishRequestPermission();
    }

      IntentFilter wxFilter = new IntentFilter();
      wxFilter.addAction("com.zalvidor.shentu.wechat.auth"  );  //授权与登录用的
      wxFilter.addAction("com.zalvidor.shentu.wechat.share" ); //分享用的
      wxFilter.addAction("com.zalvidor.shentu.wechat.pay"   );   //支付用的
      wxReceiver = new WechatDelegate();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(wxReceiver, wxFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        ContextCompat.registerReceiver(this, wxReceiver, wxFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
      }
  }



  private void finishRequestPermission() {

    RiskStubAPI.getFuncStackInfo();
    BangcleDelegate.getInstance().init(this);

    //友盟SDK
    String mkey = STMainApplication.getInstance().getUmengKey();
    // Initialises analytics only when a key is configured, using the same check as STGameActivity.
    if (mkey != null && !mkey.isEmpty()) {
      CommonUtil.log("umeng init: " + mkey + " : " + STMainApplication.getInstance().getUmengChanel());

      UMConfigure.init(this, mkey, STMainApplication.getInstance().getUmengChanel(), UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    // The manager gets this activity before loadConfig runs, and only when
    // Constants.IS_AUTO_UPDATE is set.
    if (Constants.IS_AUTO_UPDATE) {
      AppUpdateManager.getInstance().setContext(this);
      AppUpdateManager.getInstance().loadConfig();
    }
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPostResume() {
    super.onPostResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  /**
   * The body is empty and does not call super, so FlutterActivity's own handling of this event
   * does not run.
   */
  @Override
  public void onUserLeaveHint() {
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // These two calls match the registrations in onCreate.
    unregisterReceiver(flutterReceiver);
    unregisterReceiver(wxReceiver);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passing the results on lets the manager decide when to call its onFinish listener.
    permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  //低内存回收机制
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Passes focus changes to NavigationBar so it can manage the bottom keys.
    navigationBar.onWindowFocusChanged(hasFocus);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    navigationBar.onKeyUp(keyCode, event);
    return super.onKeyUp(keyCode, event);
  }

  //游戏相关
  private void jumpToGame(String jsonData){
    // onReceive already runs on the main thread, so runOnUiThread executes this block at once
    // rather than posting it.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String applicationID = STMainApplication.getInstance().getApplicationContext().getApplicationInfo().processName;
        CommonUtil.log("applicationID = " + applicationID);
          // The implicit action is the process name plus ".subprocess.STGameActivity"; for a
          // process named com.example.app it becomes "com.example.app.subprocess.STGameActivity".
          // jsonData is passed on unchanged, and STGameActivity reads "soPath", "wxAppId",
          // "agentId", "userInfo" and "stPoint" from it.
          Intent intent = new Intent(applicationID + ".subprocess.STGameActivity");
          intent.putExtra("jsonData",jsonData);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
      }
    });
  }
  //友盟登录
  private void umengReg(String userId){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        UmengDelegate.reg(STMainActivity.this,userId);
      }
    });
  }
  //应用升级
  private void upgradeApp(String url,int versionCode){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // versionCode is 0 when the broadcast carried no "version" extra.
        AppUpdateManager.getInstance().updateApp(STMainActivity.this,url,versionCode);
      }
    });
  }

  private void wxShare(String jsonString) {
    try {
      CommonUtil.log(jsonString);
      JSONObject json = new JSONObject(jsonString);
      // "type", "sceneType" and "wxAppId" are required; a missing key throws, the catch below logs
      // it, and nothing is shared.
      int type = json.getInt("type");
      int sceneType = json.getInt("sceneType");

      // 设置sdk需要的信息
      WechatDelegate.appID = json.getString("wxAppId");
      WechatDelegate.init(this);
      WechatDelegate.isNotifyGame = false;
      // Returns silently when WechatDelegate reports the app as not installed.
      if (WechatDelegate.isWXAppInstalled()==false){return;}

      // Type 0 shares a web page from "url", "title" and "desc"; type 1 shares "text"; type 2
      // shares the capture at "path". Any other type does nothing.
      if (type == 0) {
        String url = json.getString("url");
        String title = json.getString("title");
        String desc = json.getString("desc");
        WechatDelegate.shareWebpage(sceneType, url, title, desc);
      } else if (type == 1) {
        WechatDelegate.shareText(sceneType, json.getString("text"));
      } else if (type == 2) {
        WechatDelegate.shareCapture(sceneType, json.getString("path"));
      }

    } catch (Exception e) {
      CommonUtil.log(e.toString());
    }
  }
  class FlutterToGameReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each case reads its own extras and hands off to the matching method above; the filter in
      // onCreate admits only these four actions.
      switch (intent.getAction()) {
        case  "jumpToGame":
          //利用广播拿到接收到的跳转数据
          String jsonData = intent.getStringExtra("jsonData");
          jumpToGame(jsonData);
          break;
        case "umengReg" :
          String userId = intent.getStringExtra("userId");
          umengReg(userId);
          break;
        case "upgradeApp":
          String url = intent.getStringExtra("url");
          // A missing "version" extra gives 0.
          int versionCode = intent.getIntExtra("version",0);
          upgradeApp(url,versionCode);
          break;
        case "wxShare":
          String data = intent.getStringExtra("data");
          wxShare(data);
          break;
      }
    }
  }
}
