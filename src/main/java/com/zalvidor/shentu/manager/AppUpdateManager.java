/*
 * Runs the update check. loadConfig reads the bundled config for the version URL, fetches the
 * server XML with OkHttpUtil, feeds it to AppInfo, then calls CheckVersion. CheckVersion compares
 * versions on the UI thread and shows either the normal or the forced update dialog. updateApp
 * installs an APK already saved under the expected name on external storage, and otherwise starts
 * a download through AppUpdateUtil. setContext must be given an Activity first, because loadConfig
 * and CheckVersion cast the stored Context to Activity.
 */
package com.zalvidor.shentu.manager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.hzyotoy.base.util.AppUpdateUtil;
import com.hzyotoy.base.util.ApplicationUtil;
import com.zalvidor.shentu.ui.UpdateAppDialog;
import com.zalvidor.shentu.ui.UpdateAppForceDialog;
import com.zalvidor.shentu.util.CommonUtil;
import com.zalvidor.shentu.util.OkHttpUtil;

import java.io.ByteArrayInputStream;
import java.io.File;

public class AppUpdateManager {

    private static final AppUpdateManager ourInstance = new AppUpdateManager();

    /**
     * Must be an Activity. The singleton keeps this reference until setContext replaces it.
     */
    private Context context;

    public static AppUpdateManager getInstance() {
        return ourInstance;
    }

    private AppUpdateManager() {
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    public void loadConfig() {
        Config.getInstance().parseXml((Activity) context);
        // Only the first URL in the config's list is used. An empty list gives "".
        String url = Config.getInstance().getClientVersionURL(0);

        OkHttpUtil.getInstance().get(url, new OkHttpUtil.OnOkHttpListener() {
            @Override
            public void onSuccess(long requestTime, String response) {
                ByteArrayInputStream xmlStream = new ByteArrayInputStream(response.getBytes());
                // AppInfo.parseXML ignores calls after its first complete parse, so a repeated
                // check reuses the first response's values.
                AppInfo.getInstance().parseXML(xmlStream);
                CheckVersion();
            }

            @Override
            public void onFailed(String method, String message) {
                CommonUtil.log(message);
            }
        }, null);
    }

    /**
     * 检查版本
     */
    public void CheckVersion() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The installed version is read right before the comparison, so isNeedUpgrade sees
                // both numbers.
                AppInfo.getInstance().setClientVersion((Activity) context);
                if (AppInfo.getInstance().isNeedUpgrade()) {
                    // The forced dialog is shown when the server XML had ForceUpdateApp set to
                    // "1".
                    if (AppInfo.getInstance().isForceUpdateApp()) {
                        new UpdateAppForceDialog(context, "", new UpdateAppForceDialog.OnClickListener() {
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
                    } else {
                        new UpdateAppDialog(context, "", new UpdateAppDialog.OnClickListener() {
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
                    }
                }
            }
        });
    }

    public void updateApp(Activity activity, String url, int versionCode) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String localApkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shentu/";
                int lastIndex = url.lastIndexOf('/');
                int nextIndex = url.lastIndexOf('.');
                // Example: a URL ending "/files/game.apk" with versionCode 12 gives apkName "game"
                // and fullName "game_st_12.apk". If the last dot comes before the last slash, the
                // name runs to the end of the URL.
                String apkName = url.substring(lastIndex + 1, nextIndex > lastIndex ? nextIndex : url.length());
                String fullName = apkName + "_st_" + versionCode + ".apk";
                localApkPath += fullName;
                File file = new File(localApkPath);
                // Any existing file at this path is treated as the finished APK and installed
                // directly.
                if (file.exists()) {
                    CommonUtil.log("apk file exist, only install");

                    Uri downPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file)
                            : Uri.fromFile(file);
                    ApplicationUtil.installApk(activity, downPath);
                } else {
                    CommonUtil.log("download apk from server");
                    // Passes the same subfolder and file name that the existence check above looks
                    // for.
                    AppUpdateUtil.downLoadAPK(activity, url, "shentu/", fullName);
                }
            }
        });
    }
}
