/*
 * Exposes the BangcleDelegate singleton to bound clients over AIDL. getData takes the latest
 * heartbeat and clears it, and setGuid forwards a guid to the risk SDK. The one binder instance is
 * returned for every bind.
 */
package com.zalvidor.shentu.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvidor.shentu.ISTAidlInterface;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;

public class STService extends Service {
    private final ISTAidlInterface.Stub binder = new ISTAidlInterface.Stub() {
        @Override
        public String getData() {
            return BangcleDelegate.getInstance().getData();
        }

        @Override
        public void setGuid(long guid) {
            BangcleDelegate.getInstance().setGuid(guid);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
