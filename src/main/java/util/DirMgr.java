/*
 * Holds the directories the app writes to, as one eagerly created instance plus two static image
 * and voice paths. initDir must run before the getters return useful values. It checks whether
 * external storage is mounted and reads a stored cacheDir from the "DrawSomebody" preferences. It
 * then creates a package-named folder on external storage, and falls back to the app's internal
 * files directory when that folder cannot be made. That folder becomes cacheDir, with image and
 * voice subfolders under it when external storage is usable.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zenvenor.lifelineProj.log;

import java.io.File;

import update.App;

/**
 * 控制文件读写文件夹位置的工具类
 * 
 */
public class DirMgr {
	/**
	 * 产生一个单实例
	 */
	private static DirMgr mInstance = new DirMgr();

	/**
	 * 返回单实例
	 * 
	 * @return
	 */
	public static DirMgr instance() {
		return mInstance;
	}

	/**
	 * 构造函数 初始化变量
	 * 
	 */
	private DirMgr() {

	}

	/**
	 * sdcard根目录
	 */
	public String rootPathSDCard = "";

	/**
	 * /data/data/packetname/files目录
	 */
	public String rootPathAppData = "";

	/**
	 * 文件存储目录
	 */
	public String cacheDir;

	/**
	 * 是否有sd卡
	 */
	public boolean hasSDcard;
	/**
	 * 文件下载临时存放路径
	 */
	public static String strImgDir = "";
	/**
	 * Both directory fields are static, so their values are shared across the process rather than
	 * held per instance. initDir sets this one only when external storage is usable.
	 */
	public static String strVoiceDir = "";

	/**
	 * 类初始化动作，初始化目录等
	 */
	public void init() {

	}

	/**
	 * 获得cachedir
	 * 
	 * @return
	 */
	public String getCacheDir() {
		// This is null until initDir has run.
		return cacheDir;
	}

	public String getImgDir() {
		return strImgDir;
	}

	public void setImgDir(String string) {
		strImgDir = string;
	}
	public void setVoiceDir(String voicePath) {
		strVoiceDir = voicePath;
	}
	public String getVoiceDir() {
		return strVoiceDir;
	}
	public void initDir() {

		{
			String strData = Environment.getDataDirectory().getAbsolutePath();
			log.debug("data根目录:" + strData);
			// SD卡存根目录
			String strSD = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			log.debug("SD卡存储根目录:" + strSD);
			// /data/data/   /cache
			String strAppCache = App.instance().getCacheDir().getAbsolutePath();
			log.debug("/data/data/   /cache目录:" + strAppCache);
			// data/data/
			String strAppData = App.instance().getFilesDir().getAbsolutePath();
			log.debug("/data/data/   /file目录:" + strAppData);
			rootPathAppData = App.instance().getFilesDir().getAbsolutePath();
		}
		log.debug("----------------------initDir---------------------------");
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, such as read-only or removed, counts as having no SD
		// card.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			log.debug("没有 SDcard cannot use!");
			hasSDcard = false;
			rootPathSDCard = "";
		} else {
			log.debug("SDcard  可用!");
			hasSDcard = true;
		}

		SharedPreferences settings = App.instance().getSharedPreferences(
				"DrawSomebody", Context.MODE_PRIVATE);
		// The null default makes a missing key skip this branch. A stored path is taken only if it
		// still exists on disk, and the cacheDir assignment after the folder setup replaces it in
		// every case.
		String cdir = settings.getString("cacheDir", null);
		if (cdir != null) {
			File cdirFile = new File(cdir);
			if (cdirFile.exists()) {

				cacheDir = cdir;
				log.debug("配置表中的 cacheDir 可用!  cacheDir:" + cdir);
			}
		}

		String rootDir = App.instance().getPackageName();
		File rootFile;
		File sdcard = Environment.getExternalStorageDirectory();
		// For example, package "com.a.b" with external storage at /sdcard gives /sdcard/com.a.b.
		String pathTmp = sdcard.getAbsolutePath() + "/" + rootDir;
		rootFile = new File(pathTmp);
		// Because exists() short-circuits, mkdirs is tried only for a missing folder. A failure
		// clears hasSDcard even when the storage is mounted.
		if (!rootFile.exists() && !rootFile.mkdirs()) {
			DirMgr.instance().hasSDcard = false;
			log.debug("目录不存在"
					+ sdcard.getAbsolutePath()
					+ "改用"
					+ App.instance().getFilesDir()
							.getAbsolutePath());
			// SD卡不可写时改用应用内部files目录
			sdcard = App.instance().getFilesDir();
			pathTmp = sdcard.getAbsolutePath() + "/" + rootDir;
			rootFile = new File(pathTmp);
			// If even the internal folder cannot be created, only an error is logged, and cacheDir
			// still points at that path.
			if (!rootFile.exists() && !rootFile.mkdirs()) {
				log.error("创建目录出错" + pathTmp + "没有可用的SD 目录");
			}
		} else {
			rootPathSDCard = rootFile.getAbsolutePath();
		}
		cacheDir = rootFile.getAbsolutePath();
		settings.edit();
		// Without an SD card, images go straight into cacheDir, and strVoiceDir keeps whatever
		// value it had before.
		if(hasSDcard){
			strImgDir = cacheDir + "/" + "imgPath";
			File fImgDir = new File(strImgDir);
			if (!fImgDir.exists() && !fImgDir.mkdirs()) {
				log.debug("创建ImagPath目录出错" + strImgDir);
			}
			strVoiceDir = cacheDir + "/" + "VoicePath";
			File fVoiceDir = new File(strVoiceDir);
			if (!fVoiceDir.exists() && !fVoiceDir.mkdirs()) {
				log.debug("创建VoicePath目录出错" + strVoiceDir);
			}
		}else{
			strImgDir = cacheDir;
		}

	}
}
