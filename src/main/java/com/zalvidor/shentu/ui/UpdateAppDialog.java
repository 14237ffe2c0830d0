/*
 * Asks the user to update. Tapping 更新 starts AppUpdateManager with the first app URL and the
 * server version from AppInfo, then informs the caller through OnClickListener.
 */
package com.zalvidor.shentu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvidor.shentu.manager.AppInfo;
import com.zalvidor.shentu.manager.AppUpdateManager;

/**
 * 版本更新提示, 确定后开始更新
 */
public class UpdateAppDialog extends AlertDialog {
    public interface OnClickListener {
        void onConfirm();
    }

    public UpdateAppDialog(final Context context, String message, final OnClickListener listener) {
        super(context);
        setTitle("版本更新");
        // A null or empty message falls back to the default prompt.
        setMessage(TextUtils.isEmpty(message) ? "发现新版本, 请更新" : message);
        setButton(BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The context must be an Activity, or this cast throws ClassCastException on tap;
                // the listener must be non-null.
                AppUpdateManager.getInstance().updateApp((Activity) context, AppInfo.getInstance().getAppUrl(0), AppInfo.getInstance().getServerVersion());
                listener.onConfirm();
            }
        });
        // A null listener makes 取消 only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }
}
