/*
 * Requests three runtime permissions (phone state, external storage, audio) one at a time and
 * tells a listener when none remain. hasPermissionsToApply rebuilds notGrantedPermissions, and
 * requestPermissions either asks for its first entry or calls onFinish when the list is empty. The
 * host Activity must forward its onRequestPermissionsResult here for the loop to continue. A
 * denial shows a dialog that either asks again or, when the user chose not to be asked again,
 * opens a vendor or system settings screen for the app. Call hasPermissionsToApply before
 * requestPermissions, which only reads the list.
 */
package com.zalvidor.shentu.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * 权限管理类
 * 
 */

public class PermissionManager {
	/**
	 * Host Activity used for permission checks, requests and dialogs.
	 */
	private Activity activity;

	private final String[] allPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
	};

	// 请求权限不成功时，弹窗提示文字说明
	private final String[][] permissionTips = {
            {Manifest.permission.READ_PHONE_STATE, "访问设备识别码和状态权限"},
			{Manifest.permission.WRITE_EXTERNAL_STORAGE, "访问存储空间权限"},
			{Manifest.permission.RECORD_AUDIO, "访问录音权限"}
	};

	// 尚未授予的权限列表
	public ArrayList<String> notGrantedPermissions = new ArrayList<String>();

	public interface OnFinishRequestListener {
		void onFinish();
	}
	/**
	 * Called once no permission remains ungranted. It must be non-null, because requestPermissions
	 * and the result handlers call it without a check.
	 */
	public OnFinishRequestListener onFinishRequestListener;

	public PermissionManager(Activity activity, OnFinishRequestListener listener) {
		this.activity = activity;
		this.onFinishRequestListener = listener;
	}

	// 是否有权限申请请求
	public boolean hasPermissionsToApply() {
		notGrantedPermissions.clear();
		
		// Below API 23 permissions are granted at install, so the list stays empty and nothing is
		// requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		for (String permission : allPermissions) {
			if (activity.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED){
				notGrantedPermissions.add(permission);
			}
		}

		return (notGrantedPermissions.size() > 0);
	}

	// 请求权限
	public void requestPermissions() {
		if (notGrantedPermissions.size() > 0) {
			String permission = notGrantedPermissions.get(0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Asks for a single permission per request, always with request code 1. The next
				// permission is requested after this one's result arrives.
				activity.requestPermissions(new String[] { permission }, 1);
			}
		}
		else {
			onFinishRequestListener.onFinish();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is not checked. An empty result, as the platform delivers when the request
		// is cancelled, does nothing, so the flow waits for another requestPermissions call.
		if (permissions.length == grantResults.length && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					// Finds the tip text for the denied permission; for example, RECORD_AUDIO
					// gives pos 2.
					int pos = 0;
					for (pos = 0 ; pos < permissionTips.length; pos++) {
						if (permissions[i].equals(permissionTips[pos][0])) {
							break;
						}
					}
					// 未找到对应提示时使用第一条
					if (pos >= permissionTips.length) {
						// A permission missing from permissionTips falls back to the phone-state
						// tip.
						pos = 0;
					}
					// 用户选择了拒绝且不再提醒
					if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
						// shouldShowRequestPermissionRationale is false after the user chose not
						// to be asked again, so the dialog sends them to settings. Otherwise the
						// dialog asks again.
						showPermissionDialog(permissionTips[pos][1], 1);  // 弹出对话框进入权限设置界面
					} else {
						showPermissionDialog(permissionTips[pos][1], 0);  // 重新请求权限
					}
				} else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// 处理完权限后，重新检测是否还需要处理权限
					if (hasPermissionsToApply()) {
						// Re-checks every permission, so the one just granted drops out and the
						// next ungranted one is requested.
						requestPermissions();
					} else {
						onFinishRequestListener.onFinish();
					}
				}
			}
		}
	}

	/*
	  展示权限设置对话框 type:0 重新请求权限 1：进入权限界面
	 */
	private void showPermissionDialog(String permission, final int state) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("权限申请");
		builder.setMessage("为了能正常进行游戏, 请开启" + permission);
		// The single button continues the flow. The dialog stays cancelable by default, and
		// cancelling it runs neither branch.
		builder.setNegativeButton("确定",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// State 0 re-checks and requests the next ungranted permission, or finishes if
				// none remain.
				if (state == 0) {
					if (hasPermissionsToApply()) {
						requestPermissions();
					} else {
						onFinishRequestListener.onFinish();
					}
				}
				else {
					gotoPermissionSettings();
				}
			}
		});
		builder.show();
	}

	/**
	  应用信息界面
	 */
	private void gotoPermissionSettings() {
		// Tries settings screens in order. First come two vendor security apps found by launch
		// intent, then three vendor permission editors started by explicit intent. Each editor
		// falls back to the next when starting it throws, and the last fallback is the standard
		// app-details screen.
		try {
			//vivo
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
			// getLaunchIntentForPackage returns null when that package is not installed, so the
			// next option is tried.
			if (intent != null) {
				activity.startActivity(intent);
				return;
			}

			//oppo
			intent = activity.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
			if (intent != null) {
				activity.startActivity(intent);
				return;
			}

			intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
			intent.setComponent(componentName);
			intent.putExtra("extra_pkgname", activity.getPackageName());
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				Intent intentMeizu = new Intent("com.meizu.safe.security.SHOW_APPSEC");
				intentMeizu.addCategory(Intent.CATEGORY_DEFAULT);
				intentMeizu.putExtra("packageName", activity.getPackageName());

				try {
					activity.startActivity(intentMeizu);
				} catch (Exception er) {
					Intent intentHuawei = new Intent();
					intentHuawei.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
					intentHuawei.setComponent(comp);

					try {
						activity.startActivity(intentHuawei);
					} catch (Exception ex) {
						Intent commonIntent = new Intent();
						commonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        // On API 9 (GINGERBREAD) and later this opens APPLICATION_DETAILS_SETTINGS
				        // with a package: URI. The FROYO branch uses the legacy
				        // InstalledAppDetails activity.
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				        	commonIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				        	commonIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				        	commonIntent.setAction(Intent.ACTION_VIEW);
				        	commonIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
				        	commonIntent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
				            }
				        activity.startActivity(commonIntent);
				        }
				}
			}
		} catch (Exception e) {
			// Any failure, including one from the last fallback, is only printed, and no settings
			// screen opens.
			e.printStackTrace();
		}
	}
}
