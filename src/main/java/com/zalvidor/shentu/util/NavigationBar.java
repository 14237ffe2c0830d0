/*
 * Keeps an activity full screen by hiding the status and navigation bars. The constructor hides
 * them once through a handler post and registers a listener that hides them again whenever system
 * UI visibility changes. The host activity must also forward focus gains and volume key releases,
 * which re-apply the same flags.
 */
package com.zalvidor.shentu.util;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class NavigationBar {

    /**
     * This field is static, so each new instance replaces the handler that every registered
     * listener posts to. The handler is bound to the looper of the thread that runs the
     * constructor.
     */
    private static Handler sHandler;
    private Activity activity;

    public NavigationBar(final Activity activity) {
        this.activity = activity;
        sHandler = new Handler();
        sHandler.post(hideRunnable);
        UIChangeListener();
    }

    /**
     * 注册UI变化的监听，当UI变化时需要重新进行隐藏设置
     */
    private void UIChangeListener() {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                sHandler.post(hideRunnable);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this is already non-null when the
     * constructor posts it.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * 需要在Activity的onWindowFocusChanged方法中调用一下下，保证隐藏不受影响
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hide();
        }
    }

    /**
     * 需要在Activity的onKeyUp方法中调用一下下，处理控制音量事件
     */
    public void onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            hide();
        }
    }

    private void hide() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive mode exists from KitKat on. Older versions fall back to dimming the
        // bars with low profile instead of keeping them hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
