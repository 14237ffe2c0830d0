/*
 * Reads and writes string values in one private preferences file used by both methods. A value
 * stored by setStringForKey is therefore returned by getStringForKey for the same key.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

    public static String getStringForKey(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void setStringForKey(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

}
