/*
 * Builds the app's server URLs from one host string by concatenation and works out storage paths
 * at call time from Android's external storage and data directories. TMP_DIR creates its directory
 * when it is missing, while the two database path methods only build strings and create nothing on
 * disk.
 */
package util;

import android.os.Environment;

import java.io.File;

public class Constant {
	public static final String SERVER = "192.168.1.102:8080";
	public static final String HTPP_ADDRESS = "http://" + SERVER;
	public static final String APP = "/hua-service/";

	/**
	 * The upload endpoint is the address, then APP, then "files/upload.json". APP starts and ends
	 * with a slash, so the pieces join without extra separators.
	 */
	public static final String FILE_SERVER_URL = HTPP_ADDRESS + APP
			+ "files/upload.json";
	/**
	 * 服务器upload服务使用的参数名称
	 */
	public static final String SUBMIT_PARAM_NAME = "jsonString";

	/**
	 * 默认的域名路径
	 */
	public static final String DEFAULT_URL_PRE = HTPP_ADDRESS;
	public static final String DEFAULT_URL = DEFAULT_URL_PRE+APP;

	/**
	 * 升级地址
	 */
	public static final String UPDATE_VERSION = HTPP_ADDRESS+APP + "client/upgrade";
	/**
	 * 提交到数据
	 */
	public static final String[] UPDATE_VERSION_PARAMS_KEY = {};

	public final static String TAG = "kuaizuo";
	public final static boolean isDebug = false;
	
	public final static String DEFAULT_DOWNLOAD_URL = DEFAULT_URL+"android_1.0.apk";
	/**
	 * This field is not final, so it can be reassigned at runtime. It starts as the default APK
	 * URL under DEFAULT_URL.
	 */
	public static String DOWNLOAD_URL = DEFAULT_DOWNLOAD_URL;

	/**
	 * 临时目录
	 * 
	 * @return
	 */
	public static String TMP_DIR() {
		// The path is the external storage root, a separator, TAG, then another separator. mkdirs
		// also creates missing parents, and its result is not checked, so the returned path may
		// not exist.
		File file = new File(new StringBuilder(Environment
				.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append(TAG).append(File.separator)
				.toString());
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 默认数据库地址
	 */
	public static String DEFAULT_DATABASE_PATH(String pkgPath) {
		// For pkgPath "a.b" this yields the data directory, then /data/a.b/databases/, ending in a
		// separator so a file name can be appended directly.
		return new StringBuilder(Environment.getDataDirectory()
				.getAbsolutePath()).append(File.separator).append("data")
				.append(File.separator).append(pkgPath).append(File.separator)
				.append("databases").append(File.separator).toString();
	}

	/**
	 * 备份的数据库地址
	 */
	public static String BACKUP_DATABASE_PATH() {
		return new StringBuilder(Environment.getExternalStorageDirectory()
				.getAbsolutePath()).append(File.separator).append("smarthome")
				.append(File.separator).append("dbbackup")
				.append(File.separator).toString();
	}

	
}
