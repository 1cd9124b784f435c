package com.zenvenor.lifelineProj;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

public class PayUtil {

	/**
	 * @return true when the app's own process is not in the foreground
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Each process is matched by the full package name, so only the app's main process counts.
		for (RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			if (process.processName.equals(context.getPackageName())) {
				return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// When no running process carries the package name, the app counts as being in the
		// background.
		return true;
	}
}
