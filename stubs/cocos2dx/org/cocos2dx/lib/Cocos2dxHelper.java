package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the engine's GL thread is the main looper
 * here, so a Runnable for the GL thread is posted to the main looper and runs in order there.
 */
public class Cocos2dxHelper {

	// The engine binds to its activity here; the stand-in has nothing to keep.
	public static void init(Activity activity) {
	}

	public static void runOnGLThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
