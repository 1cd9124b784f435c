/*
 * Singleton scheduler that runs Runnables after a delay, keyed by their absolute due time in
 * milliseconds. addTimer stores a task under now plus delay and returns that key as its id. A
 * daemon TimerThread wakes every 200 ms and calls trigerTimer, which runs due tasks in key order
 * on that thread and then removes them along with ids queued by removeTimer. A second daemon
 * thread checks every 100 s and logs when an overdue task exists but the TimerThread has died.
 */
package com.zenvenor.lifelineProj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TimeMgr {
	
	/**
	 * Ids queued by removeTimer leave the map only after the due tasks of the next pass have run,
	 * so a task already due when removeTimer is called still fires.
	 */
	ArrayList<Long> removeList = new ArrayList<Long>();
	/**
	 * Sorted by due time, so trigerTimer can stop at the first key still in the future.
	 */
	TreeMap<Long,Runnable> timeMap= new TreeMap<Long,Runnable>();
	private TimerThread mTimerThread; 
	private Thread mWatherThread;
	private static TimeMgr mInstance = new TimeMgr();
	public static TimeMgr instance(){		
		return mInstance;
		
	}
	
	private TimeMgr(){
		log.info("初始化  TimeMgr");
		Timer tt = new Timer();
		tt.schedule(new TimerTask(){
			@Override
			public void run() {
			}}, 1000*10,1000*10);
		
		mTimerThread = new TimerThread();
		mTimerThread.setDaemon(true);
		mTimerThread.start();
		mWatherThread =new Thread()
		{
			public void run() {
				while(true)
				{
					// The size check comes first because firstKey throws on an empty TreeMap.
					if(timeMap.size()>0&&timeMap.firstKey()<System.currentTimeMillis())
					{
						if(mTimerThread.isAlive()==false)
						{
							log.info("TimeMgr is dead!");
						}
					}
					try {
						sleep(100*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mWatherThread.setDaemon(true);
		mWatherThread.start();
	}
	
	public synchronized void removeTimer(Long id)
	{
		removeList.add(id);
	}
	
	public synchronized Long addTimer(Long time,Runnable caller)
	{
		// Example: a 5000 ms delay at now = 1000000 gives key 1005000; if that key is taken,
		// 1005001 is tried, and so on.
		Long timeRun= System.currentTimeMillis()+time;
		while(timeMap.containsKey(timeRun)){
			timeRun++;
		}
		timeMap.put(timeRun,caller);
		
		return timeRun;
	}
	
	public synchronized void trigerTimer(){
		// Removal is deferred to the list below because removing from timeMap while this iterator
		// is live would throw ConcurrentModificationException.
		Iterator<Map.Entry<Long,Runnable>> it=timeMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<Long,Runnable> entry=it.next();
			Long key =entry.getKey();
			
			if(key>=System.currentTimeMillis())
				break;
			Runnable value = entry.getValue();

			// A Runnable that throws skips the next line, so its entry stays and runs again on the
			// next pass.
			value.run();
			removeList.add(key);
		}
		ArrayList<Long> rmList =new ArrayList<Long>();
		rmList.addAll(removeList);
		removeList.clear();
		
		for(Long key : rmList){
			if(timeMap.size()>10000) log.info("timeMap.size()  :"+timeMap.size());
			timeMap.remove(key);
		}
	}
	
	public void ClearAll(){
		timeMap.clear();
	}
	
	public void onShutDown()
	{
	}
	public class TimerThread extends Thread {
        boolean isClose =false;
		public void close()
		{
			isClose =true;
		}	
		/**
		 * Only Exception is caught; an Error ends the thread, which the watcher thread then
		 * reports.
		 */
		public void run() {
			// keep running after an exception until closed
			while(true){
				try {
					while(!isClose){
						try {
							sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						trigerTimer();
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
