/*
 * Keeps the newest location fix for the agent and decides when a fix is worth reporting.
 * getLocation first folds the provider's last known fix into mLocation when that fix is newer.
 * While updates are enabled, it then registers a one-shot listener whose callback, run on the main
 * looper, replaces mLocation and calls the handler. Pending listeners are tracked in mListeners so
 * setUpdatesEnabled(false) can cancel them, and mLastReportedLocation is the baseline
 * shouldReportLocation measures from.
 */
package com.brarilin.www.mdmagent;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.brarilin.www.util.Log;

import java.util.ArrayList;

/**
 * Wraps LocationManager. getLocation answers at once with the newest fix known, and asks for a
 * fresh one that goes to the caller's handler when it comes.
 */
public class MyLocation {
	private static final String TAG = "MyLocation";

	/** Metres a fix must move from the last reported one to be a significant change. */
	static final float SIGNIFICANT_DISTANCE = 100;

	public static abstract class LocationResultHandler {
		public abstract void gotLocation(Location location);
	}

	private final LocationManager mLocationManager;
	/**
	 * Listeners still waiting for their single update, guarded by this object's monitor; each is
	 * removed when it fires, and all are dropped when updates are disabled.
	 */
	private final ArrayList<LocationListener> mListeners = new ArrayList<LocationListener>();
	private boolean mUpdatesEnabled = true;
	private Location mLocation = null;

	/** The fix last sent to the server; MdmIntentService keeps it for the Location command. */
	Location mLastReportedLocation = null;

	public MyLocation(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Without updates, only the last known fixes are used and pending requests are dropped. */
	public synchronized void setUpdatesEnabled(boolean updatesEnabled) {
		mUpdatesEnabled = updatesEnabled;
		if (!updatesEnabled) {
			for (LocationListener listener : mListeners) {
				mLocationManager.removeUpdates(listener);
			}
			mListeners.clear();
		}
	}

	/** The newest fix known, or null; a fresh fix later goes to the handler, if one is given. */
	public synchronized Location getLocation(final LocationResultHandler handler, boolean usingGps) {
		String provider = usingGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			Location lastKnown = mLocationManager.getLastKnownLocation(provider);
			// Only a strictly newer timestamp replaces the held fix: a last known fix with time
			// 2000 replaces one with time 1000, while equal times keep the current one.
			if (lastKnown != null && (mLocation == null || lastKnown.getTime() > mLocation.getTime())) {
				mLocation = lastKnown;
			}
			if (mUpdatesEnabled && mLocationManager.isProviderEnabled(provider)) {
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// The callback runs on the main looper, so it takes the same monitor as
						// getLocation before touching shared state; the handler is called after
						// the lock is released, so a slow handler does not block getLocation or
						// setUpdatesEnabled.
						synchronized (MyLocation.this) {
							mLocation = location;
							mListeners.remove(this);
						}
						if (handler != null) {
							handler.gotLocation(location);
						}
					}
				};
				mListeners.add(listener);
				mLocationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.w(TAG, "getLocation(): " + e.getMessage());
		}
		return mLocation;
	}

	/** True when the fix has moved SIGNIFICANT_DISTANCE or more from the last reported one. */
	public boolean shouldReportLocation(Location location) {
		return mLastReportedLocation == null || location.distanceTo(mLastReportedLocation) >= SIGNIFICANT_DISTANCE;
	}
}
