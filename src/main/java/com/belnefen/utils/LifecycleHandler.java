package com.belnefen.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belnefen.audio.MainActivity;

/**
 * Follows every activity of the app (BelnefenApplication registers it), so the service can tell
 * whether MainActivity exists and whether the app is on screen.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/** The handler of the running application; its counts answer the static checks. */
	private static LifecycleHandler sHandler;

	private int mMainActivities = 0;
	private int mStarted = 0;

	public LifecycleHandler() {
		sHandler = this;
	}

	/** True while a MainActivity has been created and not yet destroyed. */
	public static boolean checkMainActivityAlive() {
		return sHandler != null && sHandler.mMainActivities > 0;
	}

	/** True while one of the app's activities is started, that is visible. */
	public static boolean isApplicationInForeground() {
		return sHandler != null && sHandler.mStarted > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof MainActivity) {
			mMainActivities++;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		mStarted++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		mStarted--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity instanceof MainActivity) {
			mMainActivities--;
		}
	}
}
