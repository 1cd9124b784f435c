/*
 * Runs one-shot delayed callbacks from a background thread that polls every 100 ms. addTimer files
 * each callback under its due time in milliseconds, and that key is also the id passed to
 * removeTimer. The thread runs due callbacks itself. Main-loop callbacks are instead queued and
 * the current activity is messaged, so it can take them through getMainCallback. The singleton is
 * built when the class initializes, which starts the polling thread.
 */
package util;

import com.zenvenor.lifelineProj.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

import update.App;
import update.MyActivity;

/**
 * 时间管理器 用于管理定时器
 * 
 */
public class TimeMgr {
	/**
	 * 实例
	 */
	private static TimeMgr mInstance = new TimeMgr();

	/**
	 * 取得实例
	 * 
	 * @return
	 */
	public static TimeMgr instance() {
		return mInstance;
	}

	/**
	 * 构造函数 初始化变量 生成一个线程
	 */
	private TimeMgr() {
		Timer tt = new Timer();
		tt.schedule(new TimerTask() {

			@Override
			public void run() {
			}

		}, 10000, 10000);

		// 创建定时器线程
		mTimerThread = new TimerThread();
		// The polling thread starts in the constructor, so it exists as soon as the class is
		// initialized.
		mTimerThread.start();
	}

	public class CallbackPack {
		// 回调接口
		public TimeCallBack cb;
		public boolean isOnMainLoop = false;
	}

	/**
	 * 定时服务回调接口
	 * 
	 * @example TimeMgr.instance().addTimer(interval, new
	 *          TimeMgr.TimeCallBack(){
	 *          public void run(){
	 *          
	 *          } });
	 * 
	 */
	public interface TimeCallBack {
		/**
		 * 定时器回调接口
		 */
		public void run();
	}

	/**
	 * 时间轴
	 */
	ConcurrentSkipListMap<Long, CallbackPack> timeMap = new ConcurrentSkipListMap<Long, CallbackPack>();

	/**
	 * 移除定时器
	 * 
	 * @param para
	 */
	public void removeTimer(Long para) {
		timeMap.remove(para);
	}

	/**
	 * 添加一个定时器
	 * 
	 * @param time
	 *            时长
	 * @param caller
	 *            回调函数
	 * @return 返回定时器的id (long)
	 */
	public Long addTimer(Long time, TimeCallBack caller) {
		return addTimer(time, caller, false);
	}

	Queue<TimeCallBack> mainLoopQueue = new ConcurrentLinkedQueue<TimeCallBack>();

	/**
	 * synchronized makes the free-key search and the put a single step among concurrent adders.
	 */
	public synchronized Long addTimer(Long time, TimeCallBack caller, boolean isMainLoop) {
		// Keys must be unique, so a timer landing on an occupied millisecond moves to the next
		// free one. Two timers added at 1000 with time 500 get keys 1500 and 1501, and each
		// returned key is the handle for removeTimer.
		Long timeRun = System.currentTimeMillis() + time;
		while (true) {
			if (timeMap.containsKey(timeRun)) {
				++timeRun;
				continue;
			}
			CallbackPack cbp = new CallbackPack();
			cbp.cb = caller;
			cbp.isOnMainLoop = isMainLoop;
			timeMap.put(timeRun, cbp);
			break;
		}
		return timeRun;
	}

	/**
	 * 定时器线程
	 * 
	 */
	public class TimerThread extends Thread {

		boolean isClose = false;

		/**
		 * 关闭线程
		 */
		public void close() {
			isClose = true;
		}

		ArrayList<Long> removeList = new ArrayList<Long>();

		/**
		 * 线程函数
		 */
		@Override
		public void run() {

			while (isClose == false) {
				try {
					TimerThread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				removeList.clear();
				Iterator<Map.Entry<Long, CallbackPack>> it = timeMap.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<Long, CallbackPack> entry = it.next();
					Long key = entry.getKey();
					// The map is sorted by key, so the scan stops at the first entry that is not
					// yet due. The strict comparison fires a callback only after its time has
					// passed, up to about 100 ms late.
					if (key < System.currentTimeMillis()) {
						CallbackPack value = entry.getValue();
						if (value.isOnMainLoop) {
							// The callback is queued before the message is sent, so the handler
							// finds it when it polls.
							mainLoopQueue.add(value.cb);
							App.instance().curActivity
									.sendMessage(MyActivity.Msg.timeCallback);
								
						} else {
							// The callback runs on the timer thread, so a slow callback delays
							// every later timer. An exception thrown from it ends the thread's
							// loop.
							value.cb.run();
						}
						removeList.add(key);
					} else {
						break;
					}
				}
				for (Long key : removeList) {
					timeMap.remove(key);
				}
			}
		}
	}

	/**
	 * 定时器线程
	 */
	private TimerThread mTimerThread;

	public TimeCallBack getMainCallback() {
		TimeCallBack re = null;
		// Returns null when the queue is empty. Each call takes one callback, so a handler drains
		// the queue by calling until it gets null.
		if (!mainLoopQueue.isEmpty()) {
			re = mainLoopQueue.poll();
			log.debug("mainLoopQueue.size" + mainLoopQueue.size());

		}

		return re;

	}

	public void onShutDown() {

	}
}
