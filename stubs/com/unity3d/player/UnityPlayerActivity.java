package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity: the engine is not rebuilt here. A plain
 * Activity, so that the plug-in's activity that extends it can start.
 */
public class UnityPlayerActivity extends Activity {
}
