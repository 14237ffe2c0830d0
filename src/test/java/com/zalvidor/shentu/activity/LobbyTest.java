/*
 * Robolectric tests of the lobby. launch starts STMainActivity from the manifest's launcher
 * intent, optionally with every permission granted beforehand, and answer feeds permission results
 * back the way the system does. The tests cover full-screen handling, permission prompts and their
 * dialogs, the heartbeat read through STService, and the lobby broadcasts jumpToGame, umengReg and
 * wxShare. GameTest and StartApp reuse launch and answer.
 */
package com.zalvidor.shentu.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zalvidor.shentu.ISTAidlInterface;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;
import com.zalvidor.shentu.services.STService;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * The order matters: the lobby asks for these one at a time in this order, as
     * grantedOneByOneAsksEachThenFinishes checks.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Takes any heartbeat left by an earlier test, so getData starts empty.
        BangcleDelegate.getInstance().getData();
    }

    /** The lobby as Android starts it: the manifest's launcher intent. */
    public static STMainActivity launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // These are granted before onCreate, so the lobby finds nothing to request and starts
            // the risk SDK at once.
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher is anything other than STMainActivity.
        assertEquals(STMainActivity.class.getName(), launch.getComponent().getClassName());
        STMainActivity activity = Robolectric.buildActivity(STMainActivity.class, launch).setup().get();
        // Runs work the lobby posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String requested(STMainActivity activity) {
        // The lobby requests one permission per call, so index 0 is the permission being asked
        // for.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    /** Answers the permission request on screen, as the user's tap does. */
    static void answer(STMainActivity activity, String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting first makes a later permission check agree with the result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Pairs the pending request intent with the result, which drives the activity's permission
        // callback the way a tap on the system prompt would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickAfterStartedActivities(AlertDialog dialog) {
        // Drains every started activity, so the next getNextStartedActivity sees only what the
        // button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // 之前的请求
        }
        // In these tests the negative button is the one that asks again or opens settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Besides FLAG_FULLSCREEN and the registered receivers, this checks that key-ups hide the
     * navigation bar again, except BACK: after BACK the cleared flags stay clear, and after
     * VOLUME_UP HIDE_NAVIGATION is set again.
     */
    @Test
    public void launcherIntentStartsFullScreenLobbyWithReceivers() {
        STMainActivity activity = launch(false);
        assertFalse(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("jumpToGame")).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.zalvidor.shentu.wechat.auth")).isEmpty());
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void allGrantedStartsRiskSdkWhoseHeartbeatComesFromServiceOnce() throws Exception {
        launch(true);
        // Binds STService directly and reads through the AIDL proxy, as the game does.
        ISTAidlInterface service = ISTAidlInterface.Stub.asInterface(
                Robolectric.buildService(STService.class).create().get().onBind(null));
        JSONObject json = new JSONObject(service.getData());
        String msg = new String(Base64.decode(json.getString("msg"), Base64.DEFAULT));
        // The heartbeat text ends with :seed and time holds the same seed; the second read is
        // empty because getData takes and clears.
        assertTrue(msg.endsWith(":" + json.getInt("time")));
        assertEquals("", service.getData());
        // UMConfigure.appKey stays null after launch.
        assertNull(UMConfigure.appKey);
    }

    @Test
    public void grantedOneByOneAsksEachThenFinishes() {
        // No heartbeat exists before each answer; one appears only after the last permission is
        // granted.
        STMainActivity activity = launch(false);
        for (String permission : PERMISSIONS) {
            assertEquals(permission, requested(activity));
            assertEquals("", BangcleDelegate.getInstance().getData());
            answer(activity, permission, PackageManager.PERMISSION_GRANTED);
        }
        assertNotEquals("", BangcleDelegate.getInstance().getData());
    }

    @Test
    public void deniedShowsDialogThatAsksAgain() {
        STMainActivity activity = launch(false);
        // When a rationale is due, denial shows the 权限申请 dialog, and its negative button asks for
        // the same permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        answer(activity, PERMISSIONS[0], PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限申请", shadowOf(dialog).getTitle());
        clickAfterStartedActivities(dialog);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(PERMISSIONS[0], requested(activity));
    }

    @Test
    public void deniedForGoodLeadsToSettingsScreen() {
        STMainActivity activity = launch(false);
        // With no rationale due, denial counts as final, and the dialog's button opens this app's
        // details screen.
        Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "InstalledAppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, info);
        // checkActivities(true) makes startActivity fail for intents that do not resolve, so the
        // settings intent needs the ResolveInfo above.
        shadowOf(app).checkActivities(true);
        answer(activity, PERMISSIONS[0], PackageManager.PERMISSION_DENIED);
        clickAfterStartedActivities(ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(settings.getAction(), started.getAction());
        assertEquals(settings.getData(), started.getData());
    }

    @Test
    public void jumpToGameStartsGameActivityWithJsonData() {
        launch(true);
        // The game must resolve to STGameActivity and receive jsonData unchanged.
        broadcast(new Intent("jumpToGame").putExtra("jsonData", "{\"stPoint\":\"1\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        ResolveInfo info = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(STGameActivity.class.getName(), info.activityInfo.name);
        assertEquals("{\"stPoint\":\"1\"}", started.getStringExtra("jsonData"));
    }

    @Test
    public void umengRegSignsUserIn() {
        launch(true);
        // The userId extra becomes MobclickAgent's profile id through UmengDelegate.reg.
        broadcast(new Intent("umengReg").putExtra("userId", "10086"));
        assertEquals("10086", MobclickAgent.profileId);
    }

    @Test
    public void wxShareReachesWechatDelegateWhichStopsWithoutWechat() throws Exception {
        STMainActivity activity = launch(true);
        WechatDelegate.isNotifyGame = true;
        // wxShare data sets WechatDelegate.appID and turns off game notification, so shares
        // started from the lobby report nothing to the native game.
        broadcast(new Intent("wxShare").putExtra("data",
                "{\"type\":0,\"sceneType\":1,\"wxAppId\":\"wxlobby\",\"url\":\"u\",\"title\":\"t\",\"desc\":\"d\"}"));
        assertEquals("wxlobby", WechatDelegate.appID);
        assertFalse(WechatDelegate.isNotifyGame);
        // No WeChat app is installed here, so the share calls do not reach WeChat; shareCapture
        // logs "share capture false".
        assertFalse(WechatDelegate.isWXAppInstalled());
        WechatDelegate.shareWebpage(1, "u", "t", "d");
        WechatDelegate.shareText(2, "text");
        File capture = new File(activity.getFilesDir(), "capture.png");
        try (FileOutputStream out = new FileOutputStream(capture)) {
            // A 200x200 PNG gives shareCapture a real image file to read.
            Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowLog.clear();
        WechatDelegate.shareCapture(1, capture.getPath());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "share capture false".equals(l.msg)));
    }
}
