/*
 * An invisible entry point for WeChat replies. The SDK parses the launching intent and calls
 * onResp, which rebroadcasts the reply inside this package under one action per reply kind; the
 * activity then closes at once. Auth and pay replies carry the SDK's full bundle, while share
 * replies carry only a success flag.
 */
package com.zalvidor.shentu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalvidor.shentu.util.CommonUtil;

/**
 * 微信回调: 把微信的应答转成 WechatDelegate 监听的广播
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish right after handleIntent keeps the activity from showing; GameTest
        // expects it to be finishing as soon as it is created.
        WXAPIFactory.createWXAPI(this, WechatDelegate.appID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        CommonUtil.log("wechat resp type = " + resp.getType() + " errCode = " + resp.errCode);
        Intent intent = new Intent();
        // Scoping the broadcast to this package means only this app's receivers get the reply.
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        if (resp instanceof SendAuth.Resp) {
            intent.setAction("com.zalvidor.shentu.wechat.auth");
            resp.toBundle(bundle);
        } else if (resp instanceof SendMessageToWX.Resp) {
            intent.setAction("com.zalvidor.shentu.wechat.share");
            // Only errCode 0 (ERR_OK) counts as success; a cancel or any failure sends false.
            bundle.putBoolean("wechat_share", resp.errCode == BaseResp.ErrCode.ERR_OK);
        } else if (resp instanceof PayResp) {
            intent.setAction("com.zalvidor.shentu.wechat.pay");
            resp.toBundle(bundle);
        } else {
            // Any other reply type produces no broadcast.
            return;
        }
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }
}
