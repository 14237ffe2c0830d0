// Stand-in for the maker's base library (not served): a small working replacement that opens
// the package installer on an APK.
package com.hzyotoy.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApplicationUtil {
    public static void installApk(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
