/*
 * Runs the app end to end for a person watching the console. Permission requests are answered as
 * they appear, one optional broadcast is built from system properties, and a started game activity
 * is launched and left running for more than one heartbeat period. Log output goes to stdout, so
 * the app's and the SDKs' messages appear between the [user], [lobby], [android] and [screen]
 * lines.
 */
package com.zalvidor.shentu.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test; run with -Dtest=StartApp): Android, played by Robolectric, launches the
 * app from its launcher intent, the user allows each permission, then the Flutter lobby's part is
 * played for the broadcast given with -Dbroadcast (extras -DjsonData, -DuserId, -Durl, -Dversion,
 * -Ddata). The native game library is played by ShadowPlatformSDK, which prints each call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void idle(int seconds) throws InterruptedException {
        // Runs seconds*10+1 passes of looper work with 100 ms of real sleep each; for example,
        // idle(2) is 21 passes, about 2.1 s. The real time lets timer threads fire.
        for (int i = 0; i <= seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        STMainActivity lobby = LobbyTest.launch(false);
        Intent request;
        // peek leaves the request queued for answer to consume; the loop stops at the first
        // started activity that is not a permission request, or when none is left.
        while ((request = shadowOf(app).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            String permission = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
            System.out.println("[user] allows " + permission);
            LobbyTest.answer(lobby, permission, PackageManager.PERMISSION_GRANTED);
        }
        idle(2);

        String action = System.getProperty("broadcast");
        if (action != null) {
            Intent intent = new Intent(action);
            for (String key : new String[] {"jsonData", "userId", "url", "data"}) {
                if (System.getProperty(key) != null) {
                    intent.putExtra(key, System.getProperty(key));
                }
            }
            if (System.getProperty("version") != null) {
                // version is an int extra, so the property is parsed, and a non-number throws
                // NumberFormatException.
                intent.putExtra("version", Integer.parseInt(System.getProperty("version")));
            }
            System.out.println("[lobby] broadcast " + action + " " + intent.getExtras());
            app.sendBroadcast(intent);
            idle(1);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("[android] starts " + started + " " + started.getExtras());
            // Only a game start is driven further; any other started activity is just printed.
            if (STGameActivity.class.getName().equals(app.getPackageManager().resolveActivity(started, 0).activityInfo.name)) {
                GameTest.startGame(started);
                System.out.println("[android] the game's timer asks STService for the risk heartbeat every 30 s");
                // 31 s lets one full 30 s timer period pass.
                idle(31);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints any update or permission dialog still on screen.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[screen] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
