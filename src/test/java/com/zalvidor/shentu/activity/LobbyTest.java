package com.zalvidor.shentu.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    @Test
    public void launcherIntentStartsFullScreenLobbyWithReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        STMainActivity activity = Robolectric.buildActivity(STMainActivity.class, launch).setup().get();
        assertEquals(STMainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("jumpToGame")).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.zalvidor.shentu.wechat.auth")).isEmpty());
    }
}
