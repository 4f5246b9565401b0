/*
 * Lazily creates one partial wake lock from the application context and shares it across all
 * callers through static synchronized methods.
 */
package com.brarilin.www.mdmagent;

import android.content.Context;
import android.os.PowerManager;

/**
 * The wake lock GCMIntentService holds while it hands a push to MdmIntentService. There is one
 * lock and it is not reference counted: acquiring it again renews it, releasing it when it is not
 * held does nothing, and it times out in case a path never releases it.
 */
public abstract class WakeLocker {
	/**
	 * Sixty seconds in milliseconds; each acquire restarts this timeout.
	 */
	private static final long TIMEOUT = 60 * 1000;

	private static PowerManager.WakeLock mWakeLock = null;

	public static synchronized void acquire(Context context) {
		if (mWakeLock == null) {
			// The application context keeps the lock independent of the caller's lifetime.
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MdmAgent:WakeLocker");
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire(TIMEOUT);
	}

	public static synchronized void release() {
		// Skips release once the timeout has already let the lock go.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
