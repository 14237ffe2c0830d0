/*
 * Robolectric tests of the game activity. Each test starts STGameActivity from the lobby's intent
 * with STService bound, then drives WeChat replies, battery broadcasts, payments or the heartbeat
 * timer. It asserts what reaches the native game through ShadowPlatformSDK's call list. WeChat
 * replies travel the WeChat SDK's own message path to the entry activities, and the private timer
 * and its task are reached by reflection.
 */
package com.zalvidor.shentu.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.ShadowPlatformSDK;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;
import com.zalvidor.shentu.services.STService;
import com.zalvidor.shentu.wxapi.WXEntryActivity;
import com.zalvidor.shentu.wxapi.WXPayEntryActivity;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * soPath points at a shared library that exists in the running JDK, so the game has a real
     * file to load. userInfo is a JSON string nested inside JSON, and the game must end up with
     * {"uid":7} as accountInfo.
     */
    static final String JSON = "{\"soPath\":\"" + System.getProperty("java.home") + "/lib/libjsound.so\","
            + "\"wxAppId\":\"wxgame\",\"agentId\":\"9\",\"userInfo\":\"{\\\"uid\\\":7}\",\"stPoint\":\"p1\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPlatformSDK.calls.clear();
        // Reset here because the share test switches it off and the other tests expect game
        // notifications; the call list is static, so it is cleared here too.
        WechatDelegate.isNotifyGame = true;
    }

    /** The game as the lobby's intent starts it, with STService bound as Android binds it. */
    private STGameActivity startGame(String jsonData) {
        // The action resolves to STGameActivity through the manifest.
        return startGame(new Intent(app.getPackageName() + ".subprocess.STGameActivity").putExtra("jsonData", jsonData));
    }

    static STGameActivity startGame(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder that bindService hands back for STService, so the activity's
        // connection receives a working ISTAidlInterface.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, STService.class),
                Robolectric.buildService(STService.class).create().get().onBind(null));
        STGameActivity activity = Robolectric.buildActivity(STGameActivity.class, intent).setup().get();
        // Runs queued main-looper work, such as the service connection callback, before the test
        // inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** WeChat's reply, sent the way the WeChat SDK addresses the app. */
    private void reply(Class<? extends Activity> entry, String entryName, BaseResp resp) {
        // MMessageActV2 builds and starts the same intent WeChat would, aimed at the package name
        // plus entryName.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entryName;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The SDK's handleIntent checks this token before it parses the reply.
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // entryName is an alias, and the manifest must point it at the entry class given.
        assertEquals(entry.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        // Creating the entry activity delivers the reply, and it must already be finishing because
        // onCreate closes it.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        // Delivers the reply's broadcast to the game's receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Timer timer(STGameActivity game) throws Exception {
        // timer is private in STGameActivity, so reflection reads it.
        Field timer = STGameActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(game);
    }

    private static void runBangcleTimerTask(STGameActivity game) throws Exception {
        // BangcleTimerTask is a private inner class whose constructor takes the enclosing activity
        // plus one more STGameActivity; game fills both.
        Constructor<?> c = Class.forName(STGameActivity.class.getName() + "$BangcleTimerTask")
                .getDeclaredConstructor(STGameActivity.class, STGameActivity.class);
        c.setAccessible(true);
        ((TimerTask) c.newInstance(game, game)).run();
        // Runs whatever the task posted to the main thread before the test checks the calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Besides the parsed fields, a second start with no soPath must not finish. After onDestroy
     * the timer must be cancelled, because Timer.schedule on a cancelled timer throws
     * IllegalStateException.
     */
    @Test
    public void gameStartsWithAccountWechatAndServiceUntilDestroyed() throws Exception {
        STGameActivity game = startGame(JSON);
        assertEquals("{\"uid\":7}", PlatformSDK.accountInfo);
        assertEquals("p1", PlatformSDK.stPoint);
        assertEquals("wxgame", WechatDelegate.appID);
        assertNotNull(game.iRemoteService);
        assertFalse(startGame("{\"wxAppId\":\"wxgame\"}").isFinishing());
        game.onDestroy();
        assertThrows(IllegalStateException.class, () -> timer(game).schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }

    @Test
    public void batteryBroadcastSetsLevelAndCharging() {
        startGame(JSON);
        // Each case is {status, expected charging flag}: CHARGING (2) and FULL (5) count as
        // charging, DISCHARGING (3) does not. The level is 40 plus the status, for example 42 for
        // CHARGING, and a scale of 100 makes the raw level and the percentage the same number.
        int[][] cases = {{BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_FULL, 1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0}};
        for (int[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40 + c[0])
                    .putExtra("scale", 100).putExtra("status", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(40 + c[0], PlatformSDK.batteryLevel);
            assertEquals(c[1] == 1, PlatformSDK.batteryCharging);
        }
    }

    @Test
    public void riskHeartbeatReachesGameAndDropBangleDataDropsOne() throws Exception {
        // Empties any heartbeat left over from an earlier test.
        BangcleDelegate.getInstance().getData();
        STGameActivity game = startGame(JSON);
        timer(game).cancel(); // its own first run would race this test for the heartbeat
        // Launching the lobby with permissions granted starts the risk SDK, whose heartbeats
        // STService hands to the game.
        LobbyTest.launch(true);
        // The guid travels through the bound service into the risk SDK and appears in the
        // heartbeat text.
        game.iRemoteService.setGuid(4242);
        PlatformSDK.dropBangleData = true;
        // With dropBangleData set, one task run delivers nothing and clears the flag.
        runBangcleTimerTask(game);
        assertFalse(PlatformSDK.dropBangleData);
        assertEquals(0, ShadowPlatformSDK.calls.size());

        // Thirty seconds of main-looper time let a fresh heartbeat arrive, so the next run must
        // deliver exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        runBangcleTimerTask(game);
        assertEquals(1, ShadowPlatformSDK.calls.size());
        // The expected message reads everisk:guid:seed. Group 1 is the seed argument, group 4 is
        // the seed inside the text and group 2 is the length. For example, seed -17 gives
        // "everisk:4242:-17" with length 16.
        Matcher m = Pattern.compile("onBancleHeartBeat (-?\\d+) (\\d+) (everisk:4242:(-?\\d+))")
                .matcher(ShadowPlatformSDK.calls.get(0));
        assertTrue(ShadowPlatformSDK.calls.get(0), m.matches());
        assertEquals(m.group(1), m.group(4));
        assertEquals(m.group(3).length(), Integer.parseInt(m.group(2)));
    }

    /**
     * Sign-in with an empty appID reports 1 at once, and the second signIn adds no call of its
     * own. Each reply then maps to a result: ERR_OK gives 0 with its code, ERR_USER_CANCEL gives 2
     * and ERR_AUTH_DENIED gives 1. Only success carries the code.
     */
    @Test
    public void wechatSignInReportsFailureCancelOrCode() {
        startGame(JSON);
        WechatDelegate.appID = "";
        WechatDelegate.signIn();
        WechatDelegate.appID = "wxgame";
        WechatDelegate.signIn();
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCode;
            resp.code = "code" + errCode;
            reply(WXEntryActivity.class, ".wxapi.WXEntryActivity", resp);
        }
        assertEquals(Arrays.asList("onWechatAuthResult 1 ", "onWechatAuthResult 0 code0",
                "onWechatAuthResult 2 ", "onWechatAuthResult 1 "), ShadowPlatformSDK.calls);
    }

    /**
     * A fresh SendMessageToWX.Resp has errCode 0, so the first reply reports true; once
     * isNotifyGame is false, the same reply makes no native call.
     */
    @Test
    public void shareReplyReachesGameOnlyWhenNotifying() {
        startGame(JSON);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        reply(WXEntryActivity.class, ".wxapi.WXEntryActivity", resp);
        WechatDelegate.isNotifyGame = false;
        reply(WXEntryActivity.class, ".wxapi.WXEntryActivity", resp);
        assertEquals(Arrays.asList("onWeChatShare true"), ShadowPlatformSDK.calls);
    }

    @Test
    public void payReplyReportsOnlySuccess() {
        startGame(JSON);
        // The order is URL-encoded key=value pairs joined by &. A PayResp with errCode 0 reports
        // source 10, and the cancelled one reports nothing.
        WechatDelegate.pay("appid%3Dwxgame%26partnerid%3D1%26prepayid%3Dp%26package%3DSign%3DWXPay%26noncestr%3Dn%26timestamp%3D1%26sign%3Ds");
        PayResp resp = new PayResp();
        reply(WXPayEntryActivity.class, ".wxapi.WXPayEntryActivity", resp);
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply(WXPayEntryActivity.class, ".wxapi.WXPayEntryActivity", resp);
        assertEquals(Arrays.asList("umengFinishPay 10"), ShadowPlatformSDK.calls);
    }

    @Test
    public void miniProgramPaySendsRequestThroughTheOrdersApp() {
        STGameActivity game = startGame(JSON);
        ShadowLog.clear();
        // The WeChat SDK logs under this tag: the first line must show the mini-program appId and
        // the second the sendReq call.
        WechatDelegate.miniProgramPay("appid%3Dwxmini%26mini_programid%3Dgh_1%26orderid%3D5%26rechargeamount%3D6", game);
        List<String> logs = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logs.toString(), logs.get(0).contains("appId = wxmini") && logs.get(1).startsWith("sendReq"));
    }

    @Test
    public void nowWapPayAnswersUnpaidUnlessTestSetsPaid() throws Exception {
        STGameActivity game = startGame(JSON);
        // With the plugin's respCode at "02", the payment counts as unpaid and nothing may reach
        // the game.
        WechatDelegate.nowWapPay("mhtOrderNo%3D1%26payChannelType%3D13", game);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPlatformSDK.calls.isEmpty());
        // respCode is a private static of IpaynowPlugin. Setting it to "00" makes the next payment
        // answer as paid, and finally restores "02" so later tests start unpaid.
        Field respCode = IpaynowPlugin.class.getDeclaredField("respCode");
        respCode.setAccessible(true);
        respCode.set(null, "00");
        try {
            WechatDelegate.nowWapPay("mhtOrderNo%3D2", game);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            respCode.set(null, "02");
        }
        assertEquals(Arrays.asList("umengFinishPay 9"), ShadowPlatformSDK.calls);
    }

    /**
     * Only RESULT_OK with resultCode "success" reports source 9; a failed or cancelled result
     * reports nothing.
     */
    @Test
    public void payActivityResultReportsOnlySuccess() {
        STGameActivity game = startGame(JSON);
        game.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("resultCode", "success"));
        game.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("resultCode", "fail"));
        game.onActivityResult(1, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Arrays.asList("umengFinishPay 9"), ShadowPlatformSDK.calls);
    }
}
