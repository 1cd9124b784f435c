package com.zenvenor.lifelineProj;

import static com.zenvenor.lifelineProj.GameServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import update.App;
import util.DirMgr;
import util.IpMgr;
import util.TimeMgr;

@RunWith(RobolectricTestRunner.class)
public class ActivityUpdateTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// UpdateMgr.checkVersion builds its version.txt URL from the last connect IP, so this
		// sends that request to the local GameServer.
		IpMgr.setLastConnectIp("127.0.0.1");
		server = new GameServer();
	}

	@After
	public void tearDown() {
		// Stopping the server frees the fixed port, so the next test's GameServer can bind it
		// again.
		server.stop();
	}

	private ActivityController<ActivityUpdate> open() throws InterruptedException {
		ActivityController<ActivityUpdate> controller = Robolectric.buildActivity(ActivityUpdate.class).setup();
		View enter = controller.get().findViewById(R.id.btnEnterGame);
		// The enter button becoming visible is taken as the sign that startup work is done;
		// waitFor idles the main looper while polling, so messages posted from background work get
		// handled.
		waitFor(() -> enter.getVisibility() == View.VISIBLE);
		return controller;
	}

	private static String text(ActivityUpdate activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void loginCounterCountsOncePer23Hours() throws Exception {
		SharedPreferences settings = App.instance().getSharedPreferences("DrawSomebody", Context.MODE_PRIVATE);
		open();
		assertEquals(1, settings.getInt("times", 0));
		open();
		assertEquals(1, settings.getInt("times", 0));
		// Moving the stored "last" time back 24 hours, past the 23-hour window, lets the third
		// open count again, so 1 becomes 2.
		settings.edit().putLong("last", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
		open();
		assertEquals(2, settings.getInt("times", 0));
	}

	@Test
	public void settingsButtonToasts() throws Exception {
		open().get().findViewById(R.id.btnSplashSettions).performClick();
		assertEquals("设置菜单", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeShownFromServerAndScreenConnectsWithServerDown() throws Exception {
		ActivityUpdate down = open().get();
		// notice2.html is not served yet, so GameServer answers 404 and the notice text stays
		// empty.
		assertEquals("", text(down, R.id.htmltextView));
		server.files.put("/google/notice2.html", "<b>维护公告</b> tonight");
		ActivityUpdate up = open().get();
		// The bold tags of the served HTML do not appear in the shown text.
		assertEquals("维护公告 tonight", text(up, R.id.htmltextView));
		assertEquals(View.INVISIBLE, up.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void enterButtonEndsTheScreen() throws Exception {
		ActivityUpdate activity = open().get();
		activity.findViewById(R.id.btnEnterGame).performClick();
		// Idling runs the work the click posted before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainLoopTimerRunsOnMainThread() throws Exception {
		open();
		Thread[] ranOn = new Thread[1];
		// The assertion below needs this timer's callback to run on the main looper's thread, not
		// on a timer thread.
		TimeMgr.instance().addTimer(0L, () -> ranOn[0] = Thread.currentThread(), true);
		waitFor(() -> ranOn[0] != null);
		assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
	}

	@Test
	public void initDirChoosesFolders() {
		// With storage mounted, the cache dir is a package-named folder on external storage
		// holding imgPath and VoicePath; once unmounted, the image dir falls back to the cache dir
		// itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DirMgr.instance().initDir();
		File root = new File(Environment.getExternalStorageDirectory(), App.instance().getPackageName());
		assertTrue(DirMgr.instance().hasSDcard);
		assertEquals(root.getAbsolutePath(), DirMgr.instance().getCacheDir());
		assertTrue(new File(root, "imgPath").isDirectory() && new File(root, "VoicePath").isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DirMgr.instance().initDir();
		assertFalse(DirMgr.instance().hasSDcard);
		assertEquals(DirMgr.instance().getCacheDir(), DirMgr.instance().getImgDir());
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		// version.txt gives the newest code, then the lowest allowed. Installed code 1 is below
		// newest 2 but not below lowest 1, so checkVersion sends UPDATE_Has_Update and
		// UPDATE_CHOOSE, not UPDATE_FORCE.
		server.files.put("/google/version.txt", "2\n1\n");
		ActivityUpdate activity = open().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSplashUpdate).getVisibility());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("Code:1, 发现新版本: Code:2"));
	}

	@Test
	public void tooOldVersionForcesUpdateOrExit() throws Exception {
		// Installed code 1 is below the lowest allowed, 2, so checkVersion sends UPDATE_FORCE; the
		// dialog's negative button must then end the screen.
		server.files.put("/google/version.txt", "3\n2\n");
		ActivityUpdate activity = open().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("必须更新"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upToDateOffersNothing() throws Exception {
		// Code 1 is below neither lowest 1 nor newest 1, so checkVersion sends no message and no
		// dialog is created.
		server.files.put("/google/version.txt", "1\n1\n");
		ActivityUpdate activity = open().get();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSplashUpdate).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Serves the update, opens the screen, presses "更新" and waits for the whole file. */
	private ActivityController<ActivityUpdate> download(String apkBody) throws Exception {
		// Lines after the two codes go into IpMgr.httpUrlList as download URLs; here the single
		// URL points back at GameServer.
		server.files.put("/google/version.txt", "2\n1\nhttp://127.0.0.1:11080/google/new.apk\n");
		// With apkBody null the APK path answers 404, which the failed-download test relies on.
		if (apkBody != null) {
			server.files.put("/google/new.apk", apkBody);
		}
		ActivityController<ActivityUpdate> controller = open();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This polls up to 100 times at 50 ms, about 5 s, for downLoadProgress to reach 100; it
		// does not fail on timeout, so the callers' assertions must.
		for (int i = 0; i < 100 && controller.get().downLoadProgress < 100; i++) {
			Thread.sleep(50);
		}
		return controller;
	}

	@Test
	public void downloadWithMatchingSignatureInstallsThenExits() throws Exception {
		ActivityController<ActivityUpdate> controller = download("new apk bytes");
		ActivityUpdate activity = controller.get();
		assertEquals(100, activity.downLoadProgress.intValue());
		PackageManager pm = activity.getPackageManager();
		Signature[] signatures = { new Signature("0102") };
		// The installed package and the downloaded archive are given the same signature, which is
		// the case where the installer intent is expected.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = signatures;
		shadowOf(pm).setPackageArchiveInfo(activity.downloadFileName, archive);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(activity.downloadFileName)), installer.getData());
		assertEquals("new apk bytes", new String(Files.readAllBytes(Paths.get(activity.downloadFileName))));
		// The lifecycle is driven through pause, stop and restart, as happens on returning from
		// the installer; after that the screen must be finishing.
		controller.pause().stop().restart();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadWithOtherSignatureInstallsNothing() throws Exception {
		// No archive info is registered for this file, so the signatures cannot match; the test
		// waits for pBar to close, then expects no started activity.
		ActivityUpdate activity = download("not an apk").get();
		waitFor(() -> !activity.pBar.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedDownloadReportsNoSpace() throws Exception {
		// The APK URL answers 404; the failure must show up both as a toast and as a dialog whose
		// message has one extra leading space.
		ActivityUpdate activity = download(null).get();
		waitFor(() -> "下载出错 ！  手机没有足够的空间！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(" 下载出错 ！  手机没有足够的空间！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
