package com.zenvenor.lifelineProj;

import static com.zenvenor.lifelineProj.GameServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import util.IpMgr;

/**
 * The start, with Robolectric as the Android host: plays the Unity game's part (launch, then a
 * game script's StartActivity0) and prints what the update screen shows. Needs the game-server
 * stand-in on 127.0.0.1:11080 (see README); left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher activity is taken from the manifest, the way the system would start it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		UnityTestActivity game = (UnityTestActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Set before StartActivity0 so the update screen fetches from the local server.
		IpMgr.setLastConnectIp("127.0.0.1");
		game.StartActivity0("example");
		// Built from the intent the game started, so its extras reach the update screen.
		ActivityUpdate screen = Robolectric.buildActivity(ActivityUpdate.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		View enter = screen.findViewById(R.id.btnEnterGame);
		// Fails after 5 s when nothing answers on port 11080.
		waitFor(() -> enter.getVisibility() == View.VISIBLE);
		System.out.println("notice: " + ((TextView) screen.findViewById(R.id.htmltextView)).getText());
		for (int id : new int[] { R.id.btnSplashUpdate, R.id.btnSplashSettions, R.id.btnEnterGame }) {
			TextView button = (TextView) screen.findViewById(id);
			System.out.println("button " + button.getText() + ": "
					+ (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("prompt: " + (prompt == null ? "none" : shadowOf(prompt).getTitle() + " - " + shadowOf(prompt).getMessage()));
	}
}
