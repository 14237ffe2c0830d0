/*
 * Handles download-complete broadcasts for the app update. When the finished download's ID matches
 * AppUpdateUtil.downloadID, it finds the downloaded APK through DownloadManager and passes it to
 * ApplicationUtil.installApk. queryDownloadedApk is static and reads the same shared ID, so it
 * returns a file only for a download that has succeeded.
 */
package com.zalvidor.shentu.broadcastReceiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.hzyotoy.base.util.AppUpdateUtil;
import com.hzyotoy.base.util.ApplicationUtil;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 完成下载的任务ID
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // 比对发现下载完成
        if (AppUpdateUtil.downloadID != downloadId) {
            // Completions of other downloads are ignored. If both IDs are -1 they match, but
            // queryDownloadedApk then skips its query and returns null.
            return;
        }
        // 下载的apk的路径以Uri的形式保存在downloadManager里边，我们通过downloadManager和id可以拿到这个路径
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        File apkFile = queryDownloadedApk(context);
        // 下载失败时查不到文件
        if (apkFile == null) {
            return;
        }

        // From API 23 (M) on, the APK goes to the installer as a content URI from this package's
        // ".provider" FileProvider authority. Older versions use the URI that DownloadManager
        // reported above.
        ApplicationUtil.installApk(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", apkFile) : uri);
    }

    public static File queryDownloadedApk(Context context) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // -1 means no update download has been started, so no query is made and null is returned.
        if (AppUpdateUtil.downloadID != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(AppUpdateUtil.downloadID);
            // Filtering by STATUS_SUCCESSFUL means a failed or still-running download gives an
            // empty cursor, so moveToFirst fails and the method returns null.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        // COLUMN_LOCAL_URI holds a URI string, and only its path part becomes the
                        // File.
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }

}
