package httpDownLoad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.zenvenor.lifelineProj.ActivityUpdate;
import com.zenvenor.lifelineProj.log;

import update.App;
import util.IpMgr;

/**
 * Version of the installed package and the update check against the game server.
 */
public class UpdateMgr {

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			log.print(e);
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.print(e);
			return "";
		}
	}

	/**
	 * Reads version.txt of the game server: the newest version code, the lowest one still allowed,
	 * then the download URLs of the new APK, one a line. Tells the update screen through handler.
	 */
	public static void checkVersion(Handler handler) {
		App app = App.instance();
		// If the package is not found this is -1, which is below any server version, so an update
		// is always asked for.
		app.curVersion = getVerCode(app);
		String[] lines = IpMgr.getHtml("http://" + IpMgr.getLastConnectIp() + ":11080/google/version.txt")
				.trim().split("\\s*\n\\s*");
		int newest, lowest;
		// An empty or short reply, or a line that is not a number, ends the check without sending
		// any message.
		try {
			newest = Integer.parseInt(lines[0]);
			lowest = Integer.parseInt(lines[1]);
		} catch (RuntimeException e) {
			log.error("版本信息无法读取: " + e);
			return;
		}
		app.serverVersion = newest;
		// The list is cleared first so that URLs from an earlier check are not kept.
		IpMgr.httpUrlList.clear();
		for (int i = 2; i < lines.length; i++) {
			IpMgr.httpUrlList.add(lines[i]);
		}
		// The forced case is tested first. With version 1 installed, "3 2" forces the update, "2
		// 1" offers a choice, and "1 1" sends nothing.
		if (app.curVersion < lowest) {
			handler.sendEmptyMessage(ActivityUpdate.UPDATE_FORCE);
		} else if (app.curVersion < newest) {
			handler.sendEmptyMessage(ActivityUpdate.UPDATE_Has_Update);
			handler.sendEmptyMessage(ActivityUpdate.UPDATE_CHOOSE);
		}
	}
}
