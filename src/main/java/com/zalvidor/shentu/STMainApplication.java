/*
 * Keeps the running Application in a static field for getInstance, puts one FlutterEngine into the
 * global cache at start, and exposes the build's Umeng key and channel.
 */
package com.zalvidor.shentu;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class STMainApplication extends Application {
    private static STMainApplication instance;

    public static STMainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The engine is stored under this id, so other components can look it up rather than build
        // their own.
        FlutterEngineCache.getInstance().put("shentu_engine_id", new FlutterEngine(this));
    }

    public String getUmengKey() {
        return BuildConfig.UMEMG_KEY;
    }

    public String getUmengChanel() {
        return BuildConfig.UMEMG_CHANNEL;
    }
}
