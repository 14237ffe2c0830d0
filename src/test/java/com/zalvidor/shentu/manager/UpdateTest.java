/*
 * Drives the lobby's app-update flow under Robolectric. A local MockWebServer answers the version
 * check, and the shadowed DownloadManager and dialogs record what the app did. Each test first
 * calls launch, which queues a version.xml reply and waits for the check to run. The test then
 * inspects the dialog that was shown, or sends an upgradeApp broadcast and checks the download
 * request or the installer intent. setUp clears the static singletons, FileProvider roots and
 * download id before every test, and tearDown frees the fixed port, so tests do not depend on each
 * other's order.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.hzyotoy.base.util.AppUpdateUtil;
import com.zalvidor.shentu.activity.LobbyTest;
import com.zalvidor.shentu.activity.STMainActivity;
import com.zalvidor.shentu.ui.UpdateAppDialog;
import com.zalvidor.shentu.ui.UpdateAppForceDialog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK = "http://127.0.0.1:8677/shentu.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Nulling the static instances makes AppInfo and Config rebuild in each test instead of
        // keeping values loaded by an earlier test's launch.
        staticField(AppInfo.class, "instance").set(null, null);
        staticField(Config.class, "instance").set(null, null);
        // FileProvider keeps its roots per authority, but each test has its own external storage.
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        // -1 means no download yet; tests assert the id has changed to prove a request was
        // enqueued.
        AppUpdateUtil.downloadID = -1;
        // Bound to the fixed address used in APK, so the download URLs the tests pass point at
        // this server.
        server.start(InetAddress.getByName("127.0.0.1"), 8677);
    }

    /**
     * Reads private statics by name; if a field is renamed, getDeclaredField throws
     * NoSuchFieldException and setUp fails.
     */
    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void tearDown() throws Exception {
        // Releases port 8677 so the next test's start can bind it again.
        server.shutdown();
    }

    /** Launches the lobby with its permissions granted and waits until the update check ran. */
    private STMainActivity launch(int ver, int force) throws Exception {
        // The reply carries the server version, the APK URL and the force flag: launch(78, 0)
        // leads to a plain dialog, launch(78, 1) to a forced one and launch(77, 0) to none.
        server.enqueue(new MockResponse().setBody("<root><ver>" + ver + "</ver><url>" + APK
                + "</url><ForceUpdateApp>" + force + "</ForceUpdateApp></root>"));
        STMainActivity activity = LobbyTest.launch(true);
        // Polls at most 500 times with 20 ms sleeps, about ten seconds, and idles the main looper
        // each round so work posted by the update check can run.
        for (int i = 0; i < 500 && AppInfo.getInstance().getClientVersion() != 77; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(77, AppInfo.getInstance().getClientVersion());
        // Confirms that the check really fetched /version.xml from this server.
        assertEquals("/version.xml", server.takeRequest().getPath());
        return activity;
    }

    private void upgrade(String url) {
        // Version 78 is what names the expected file shentu_st_78.apk; idling lets the receiver
        // handle the broadcast before the caller asserts.
        app.sendBroadcast(new Intent("upgradeApp").putExtra("url", url).putExtra("version", 78));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File apk() {
        return new File(Environment.getExternalStorageDirectory(), "shentu/shentu_st_78.apk");
    }

    private static DownloadManager.Request onlyDownload(Context context) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request must exist, so a second enqueue in any flow fails here.
        assertEquals(1, dm.getRequestCount());
        return dm.getRequest(AppUpdateUtil.downloadID);
    }

    private void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer must get a content URI under the app's FileProvider authority, not a file
        // URI.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.zalvidor.shentu.stdlq.provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/shentu_st_78.apk"));
    }

    @Test
    public void newerVersionShowsDialogWhoseUpdateButtonDownloads() throws Exception {
        STMainActivity activity = launch(78, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(UpdateAppDialog.class, dialog.getClass());
        assertTrue(dialog.isShowing());
        // Clicking the positive button must start a download of the URL taken from version.xml.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(-1, AppUpdateUtil.downloadID);
        assertEquals(Uri.parse(APK), shadowOf(onlyDownload(activity)).getUri());
    }

    @Test
    public void forcedUpdateShowsDialogThatCannotBeCancelled() throws Exception {
        launch(78, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof UpdateAppForceDialog);
        assertTrue(dialog.isShowing());
        // isCancelable being false means the back key cannot dismiss the forced dialog.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        launch(77, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeInstallsApkAlreadyOnStorage() throws Exception {
        launch(77, 0);
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(apk().getParentFile().mkdirs() || apk().getParentFile().isDirectory());
        // An empty file at the expected path is all the test provides before upgrading.
        assertTrue(apk().createNewFile());
        upgrade(APK);
        assertInstaller(shadowOf(app).getNextStartedActivity());
        // A URL without the apk name still installs the same file, showing that the local file is
        // found by version 78 rather than by the URL.
        upgrade("http://127.0.0.1:8677/shentu");
        assertInstaller(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void upgradeDownloadsMissingApkAndCompletedDownloadOpensInstaller() throws Exception {
        STMainActivity activity = launch(77, 0);
        upgrade(APK);
        DownloadManager.Request request = onlyDownload(activity);
        assertEquals(Uri.parse(APK), shadowOf(request).getUri());
        // The download lands at the same path that upgradeInstallsApkAlreadyOnStorage creates by
        // hand.
        assertEquals(Uri.fromFile(apk()), shadowOf(request).getDestination());
        // Nothing may be started before the download completes.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Marks the shadowed download successful before any completion broadcast is sent.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppUpdateUtil.downloadID + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppUpdateUtil.downloadID));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstaller(shadowOf(app).getNextStartedActivity());
    }
}
