/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm): it passes
 * each GCM REGISTRATION and RECEIVE broadcast on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// The service is started directly, without the wake lock the GCM library's receiver takes
		// first.
		context.startService(intent);
	}
}
