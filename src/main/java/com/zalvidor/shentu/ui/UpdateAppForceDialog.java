/*
 * An update dialog the user cannot back out of: it is not cancelable, and the cancel button's
 * label is cleared so only 更新 remains.
 */
package com.zalvidor.shentu.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 强制更新: 不可取消, 只有更新按钮
 */
public class UpdateAppForceDialog extends UpdateAppDialog {
    public UpdateAppForceDialog(Context context, String message, OnClickListener listener) {
        super(context, message, listener);
        setCancelable(false);
        setButton(BUTTON_NEGATIVE, null, (DialogInterface.OnClickListener) null);
    }
}
