// Stand-in for the maker's base library (not served): a small working replacement that
// downloads the APK with DownloadManager to external storage at dir + fileName.
package com.hzyotoy.base.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class AppUpdateUtil {
    public static long downloadID = -1;

    public static void downLoadAPK(Activity activity, String url, String dir, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), dir + fileName)));
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadID = downloadManager.enqueue(request);
    }
}
