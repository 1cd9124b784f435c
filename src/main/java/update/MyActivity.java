/*
 * Base class for the app's screens. sendMessage posts an empty message to a handler on the main
 * looper. That handler runs TimeMgr's main callback, when one is set, for Msg.timeCallback, and
 * hands every other message code to the subclass's onHandleMessage.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import util.TimeMgr;

/**
 * Base of the app's own screens: messages to the main thread, main-loop timer callbacks, one
 * reusable toast and closing the app.
 */
public abstract class MyActivity extends Activity {
	public static class Msg {
		public static final int timeCallback = 12673345;// 主线程定时器回调
	}

	private Toast mToast;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == Msg.timeCallback) {
				TimeMgr.TimeCallBack cb = TimeMgr.instance().getMainCallback();
				if (cb != null) {
					cb.run();
				}
			} else {
				onHandleMessage(msg);
			}
		}
	};

	public abstract Context getThisContext();

	public abstract void onHandleMessage(Message msg);

	public void sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resumed screen records itself in App, so curActivity is the screen most recently
		// brought to the front.
		App.instance().curActivity = this;
	}

	public Toast getToast() {
		// The toast is created once per screen, and later calls reuse it.
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return mToast;
	}

	public void exitApp() {
		App.instance().setExit(true);
		finishAffinity();
	}
}
