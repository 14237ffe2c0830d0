/*
 * Exercises the app's utility classes under Robolectric: device id and type, network signal level,
 * saved strings, unzipping from a file and from a stream, HTTP calls through OkHttpUtil, and an
 * AIDL proxy. Tests build their inputs in place, with zip archives made in memory, files in a
 * TemporaryFolder and replies from a MockWebServer. They then read results back through the
 * shadows, the folder or blocking queues. Asynchronous results are awaited by polling a queue with
 * a timeout, idling the main looper between polls where delivery goes through a Handler.
 */
package com.zalvidor.shentu.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.zalvidor.shentu.ISTAidlInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdAndType() {
        // An ordinary ANDROID_ID is returned unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", DeviceUtil.getDeviceId(app));
        // This one value is mapped to "unknown" instead of being returned.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("unknown", DeviceUtil.getDeviceId(app));
        // The Bluetooth name is read only with BLUETOOTH_CONNECT granted; the expected type joins
        // the manufacturer, the adapter name and the model with colons.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().setName("MyPhone");
        assertEquals(Build.MANUFACTURER + ":MyPhone:" + Build.MODEL, DeviceUtil.getDeviceType());
    }

    @Test
    public void netSignalLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A connected mobile network is expected to report level 5.
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        assertEquals(5, DeviceUtil.getNetSignalLevel(activity));
        // Switching the same network to Wi-Fi makes the level come from WifiManager instead.
        shadowOf(net).setConnectionType(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-70);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ShadowWifiManager.setSignalLevelInPercent(0.4f); // shadow ignores rssi; default would give 5
        // With the percentage at 0.4 the expected level is no longer 5, so this check tells the
        // Wi-Fi path apart from the mobile one; the expected value comes from WifiManager with six
        // levels.
        assertEquals(WifiManager.calculateSignalLevel(-70, 6), DeviceUtil.getNetSignalLevel(activity));
        // Sets the static shadow setting back to 1, the value under which the default level is 5.
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    @Test
    public void savedStrings() {
        SharedPreferenceUtil.setStringForKey(app, "k", "v");
        assertEquals("v", SharedPreferenceUtil.getStringForKey(app, "k", "d"));
        // A key that was never written yields the supplied default.
        assertEquals("d", SharedPreferenceUtil.getStringForKey(app, "missing", "d"));
    }

    /**
     * Builds a zip in memory. Names ending in / become directory entries with no data, and each
     * file's content is its own name, so reads can tell where an entry landed.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                if (!e.endsWith("/")) z.write(e.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private File file(String path) {
        return new File(tmp.getRoot(), path);
    }

    private boolean unZip(String name, boolean subDir, String... entries) throws Exception {
        Files.write(file(name).toPath(), zip(entries));
        // Extracts into a folder named by the archive's first letter, so a.zip goes to a and b.zip
        // goes to b.
        return UnzipUtil.unZip(file(name).getPath(), file(name.substring(0, 1)).getPath(), subDir);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()));
    }

    @Test
    public void unZipFile() throws Exception {
        // a.zip has top.txt beside folder d, and extraction with subDir puts everything in an
        // extra folder a, giving a/a/d/e/f.txt.
        assertTrue(unZip("a.zip", true, "top.txt", "d/", "d/e/f.txt"));
        assertEquals("d/e/f.txt", read("a/a/d/e/f.txt"));
        // b.zip holds only folder d, so its contents land directly in b with no extra b/b.
        assertTrue(unZip("b.zip", true, "d/", "d/f.txt"));
        assertEquals("d/f.txt", read("b/d/f.txt"));
        assertFalse(file("b/b").exists());
        // An entry that climbs out with ../ makes unZip return false, and nothing is written to
        // the temp root above c.
        assertFalse(unZip("c.zip", false, "../evil.txt"));
        assertFalse(file("evil.txt").exists());
        // isNeedUnzip answers false for map.zip but true for another name, and isCreateDir answers
        // false for resource but true for another name.
        assertFalse(UnzipUtil.isNeedUnzip("map.zip"));
        assertTrue(UnzipUtil.isNeedUnzip("other.zip"));
        assertFalse(UnzipUtil.isCreateDir("resource"));
        assertTrue(UnzipUtil.isCreateDir("other"));
    }

    private Message unZipStream(byte[] zip) throws Exception {
        BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        // Message.obtain(m) copies each message because the original is recycled once the handler
        // returns.
        Handler h = new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));
        assertTrue(UnzipUtil.unZip(new ByteArrayInputStream(zip), file("s").getPath(), "pack", h));
        Message msg = null;
        // Polls at most 500 times for 10 ms each, about five seconds, idling the main looper
        // between polls so posted messages get dispatched.
        for (int i = 0; i < 500 && msg == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            msg = got.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(msg);
        // obj carries the name that was passed to unZip, here pack.
        assertEquals("pack", msg.obj);
        return msg;
    }

    @Test
    public void unZipStreamNotifiesHandler() throws Exception {
        // A complete archive reports what 1 and writes its file under s.
        assertEquals(1, unZipStream(zip("a/", "a/b.txt")).what);
        assertEquals("a/b.txt", read("s/a/b.txt"));
        // The archive cut to its first 40 bytes is incomplete; unZip still returns true, and the
        // failure arrives as what 0.
        assertEquals(0, unZipStream(Arrays.copyOf(zip("c.txt"), 40)).what);
    }

    private static String fetch(String url) throws Exception {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        // Both callbacks feed one queue, so the caller sees either the length and body or the
        // failure text.
        OkHttpUtil.getInstance().get(url, new OkHttpUtil.OnOkHttpListener() {
            @Override
            public void onSuccess(long length, String data) {
                q.add(length + " " + data);
            }

            @Override
            public void onFailed(String u, String msg) {
                q.add("failed " + msg);
            }
        }, null);
        // A timeout returns null, which String.valueOf turns into "null", so the assertion fails
        // with readable text rather than an exception.
        return String.valueOf(q.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void http() throws Exception {
        MockWebServer server = new MockWebServer();
        // The three replies are used in order: the empty one answers the POST, then hello, then
        // the 404.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/x").toString();
        OkHttpUtil.getInstance().postJson(url, "{\"a\":1}");
        // Waits up to 20 seconds because postJson gives the caller no result to wait on.
        RecordedRequest req = server.takeRequest(20, TimeUnit.SECONDS);
        assertEquals("POST", req.getMethod());
        assertEquals("{\"a\":1}", req.getBody().readUtf8());
        assertTrue(req.getHeader("Content-Type").startsWith("application/json"));
        // Success reports the body length, 5 for hello, followed by the body.
        assertEquals("5 hello", fetch(url));
        assertTrue(fetch(url).matches("failed .*404"));
        server.shutdown();
        // With the server shut down the request fails to connect, and that failure is still
        // reported through onFailed.
        assertTrue(fetch(url).startsWith("failed"));
    }

    @Test
    public void aidlProxyCrossesBinder() throws Exception {
        // A one-element array lets the anonymous stub record the value it receives.
        long[] guid = {0};
        ISTAidlInterface.Stub stub = new ISTAidlInterface.Stub() {
            @Override
            public String getData() {
                return "payload";
            }

            @Override
            public void setGuid(long g) {
                guid[0] = g;
            }
        };
        // The wrapper forwards every transaction to the stub but has no local interface attached,
        // so asInterface returns a proxy and each call is marshalled through Parcels.
        Binder wrapper = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        assertNull(wrapper.queryLocalInterface("com.zalvidor.shentu.ISTAidlInterface"));
        ISTAidlInterface proxy = ISTAidlInterface.Stub.asInterface(wrapper);
        assertEquals("payload", proxy.getData());
        proxy.setGuid(42L);
        // 42 arrives only if setGuid's argument was written and read back through the transaction.
        assertEquals(42L, guid[0]);
    }
}
