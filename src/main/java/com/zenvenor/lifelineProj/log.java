/*
 * Static wrappers over android.util.Log that all use the tag "hua", prefix each message with its
 * level, and do nothing when isDebug is false.
 */
package com.zenvenor.lifelineProj;

import android.util.Log;

public class log {
	static boolean isDebug = true;
	public static void error(String message)
	{
		if(isDebug)
		Log.e("hua", "--error:" + message);
	}
	
	public static void warning(String message)
	{
		if(isDebug)
		Log.w("hua", "--warning:" + message);
	}
	
	public static void info(String message)
	{
		if(isDebug)
		Log.i("hua", "--info:" + message);
	}
	
	public static void debug(String message)
	{
		if(isDebug)
		Log.d("hua", "--debug:" + message);
	}
	
	/**
	 * Logs at warning level under its own "--hack:" prefix.
	 */
	public static void hack(String message)
	{
		if(isDebug)
		Log.w("hua", "--hack:" + message);
	}
	public static void stack(String message)
	{
		if(isDebug)
		Log.d("hua", "--stack:" + message);
	}
	/**
	 * Prints to standard error instead of going through Log.
	 */
	public static void print(Exception  e){
		if(isDebug)
			e.printStackTrace();
		
	}

}
