package update;

import android.app.Application;

import util.DirMgr;

/**
 * The application: keeps the running instance, the versions of the update check and the
 * activity in front.
 */
public class App extends Application {
	private static App mInstance;
	public int serverVersion;
	public int curVersion;
	public MyActivity curActivity;
	private boolean isExit;

	public static App instance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// instance() returns null until this runs, and it is set before the folders are made.
		mInstance = this;
		DirMgr.instance().initDir();
	}

	public void setExit(boolean exit) {
		isExit = exit;
	}
}
