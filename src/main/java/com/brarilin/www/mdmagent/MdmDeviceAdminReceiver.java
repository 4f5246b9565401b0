/*
 * Logs when the system turns this device administrator on or off; the receiver itself takes no
 * other action on either event.
 */
package com.brarilin.www.mdmagent;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilin.www.util.Log;

/**
 * The agent's device administrator: installing an MDM payload needs it active, and the lock,
 * password and camera policies go through it.
 */
public class MdmDeviceAdminReceiver extends DeviceAdminReceiver {
	private static final String TAG = "MdmDeviceAdminReceiver";

	/**
	 * Both callbacks only log, so enabling or disabling the admin changes no agent state here.
	 */
	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.i(TAG, "Device admin enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.i(TAG, "Device admin disabled");
	}
}
