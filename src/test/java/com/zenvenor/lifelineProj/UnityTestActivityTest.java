package com.zenvenor.lifelineProj;

import static com.zenvenor.lifelineProj.GameServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alipay.android.msp.demo.Keys;
import com.alipay.sdk.app.PayTask;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.IpMgr;

@RunWith(RobolectricTestRunner.class)
public class UnityTestActivityTest {
	private UnityTestActivity activity;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		IpMgr.setLastConnectIp("127.0.0.1");
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Building from the launch intent checks that the manifest's launcher is
		// UnityTestActivity; otherwise the cast fails.
		activity = (UnityTestActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launcherComesUp() {
		assertFalse(activity.isFinishing());
		assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
	}

	@Test
	public void startActivity0OpensUpdateScreen() {
		activity.StartActivity0("lobby");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityUpdate.class.getName(), intent.getComponent().getClassName());
		assertEquals("lobby", intent.getStringExtra("name"));
	}

	@Test
	public void versionCodeAndInstallIntents() {
		assertEquals(1, activity.GetVerSionCode());
		activity.installApk("/sdcard/new.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file:///sdcard/new.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		ActivityUpdate update = Robolectric.buildActivity(ActivityUpdate.class).setup().get();
		// removeSelf must ask to delete this package and also finish the update screen.
		update.removeSelf();
		Intent uninstall = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.zenvenor.lifelineProj"), uninstall.getData());
		assertTrue(update.isFinishing());
	}

	@Test
	public void noticeSoundFollowsSetting() {
		activity.SendNotice("体力已满", "快回来玩");
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("快回来玩", n.tickerText);
		assertEquals("体力已满", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("快回来玩", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_LIGHTS, n.defaults & Notification.DEFAULT_LIGHTS);
		// While sound is on, the sound is an android.resource URI for the raw lowwarning clip.
		assertEquals(Uri.parse("android.resource://com.zenvenor.lifelineProj/" + R.raw.lowwarning), n.sound);
		assertEquals(UnityTestActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The setting takes the string "false", not a boolean; the notice read back afterwards has
		// no sound.
		activity.setSoundOn("false");
		activity.SendNotice("体力已满", "快回来玩");
		assertNull(shadowOf(notifications).getAllNotifications().get(0).sound);
	}

	/**
	 * PayUtil.isBackground finds the process whose name equals the package name, so this single
	 * process and its importance decide foreground or background.
	 */
	private void setImportance(int importance) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
		process.importance = importance;
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void delayedNoticeOnlyInBackgroundAndUntilCleared() throws Exception {
		setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		activity.delayNotice("0", "t", "foreground");
		// Waiting 1.6 s gives a pending notice with delay "0" time to fire if it were going to.
		Thread.sleep(1600);
		assertEquals(0, shadowOf(notifications).size());
		// IMPORTANCE_CACHED is not IMPORTANCE_FOREGROUND, so isBackground now returns true; the
		// notice below is cleared before it fires, and only the third one is expected.
		setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
		activity.delayNotice("0", "t", "cleared");
		activity.ClearAllDealy();
		Thread.sleep(1600);
		assertEquals(0, shadowOf(notifications).size());
		activity.delayNotice("0", "t", "background");
		waitFor(() -> shadowOf(notifications).size() == 1);
		assertEquals("background", shadowOf(notifications).getAllNotifications().get(0).tickerText);
	}

	@Test
	public void payOrderIsSignedAndResultToasted() throws Exception {
		activity.SendPayUrl("http://127.0.0.1:11080/pay?uid=");
		// Each row pairs a status set on the PayTask stub with the toast expected; null keeps the
		// stub's current status, which must show the failure text.
		String[][] answers = { { null, "支付失败" }, { "9000", "支付成功" }, { "8000", "支付结果确认中" } };
		try {
			for (String[] answer : answers) {
				if (answer[0] != null) {
					PayTask.setResultStatus(answer[0]);
				}
				// Clearing the toasts lets waitFor see only the toast from this payment.
				ShadowToast.reset();
				activity.payMoney("acc42", "宝石", "60 gems", "6.00");
				waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
				assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// This restores the stub's status, so the success status set here does not carry into
			// other tests.
			PayTask.setResultStatus("6001");
		}
		String order = activity.mLastOrderInfo;
		assertTrue(order, URLDecoder.decode(order, "UTF-8").contains("notify_url=\"http://127.0.0.1:11080/pay?uid=acc42&\""));
		// The public key is rebuilt from the private key's modulus and public exponent, so
		// sign(order) can be verified with SHA1withRSA over the order's UTF-8 bytes.
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Keys.RSA_PRIVATE)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
		verifier.update(order.getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.getDecoder().decode(activity.sign(order))));
	}
}
