// Stand-in for the iPayNow plug-in (billing, not served): every payment answers unpaid
// (respCode "02") to the Activity given to init, where that is a ReceivePayResult.
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.util.Log;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class IpaynowPlugin {
    private static final IpaynowPlugin instance = new IpaynowPlugin();
    private static String respCode = "02";
    private Activity activity;

    public static IpaynowPlugin getInstance() {
        return instance;
    }

    public IpaynowPlugin init(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void pay(String orderInfo) {
        Log.i("IpaynowPlugin", "pay " + orderInfo);
        if (activity instanceof ReceivePayResult) {
            ResponseParams params = new ResponseParams();
            params.respCode = respCode;
            params.errorCode = "";
            params.respMsg = "stand-in: not paid";
            ((ReceivePayResult) activity).onIpaynowTransResult(params);
        }
    }
}
