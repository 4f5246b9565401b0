/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). There is no Google
 * service here: register() makes a registration id, keeps it, and hands it to the app as the
 * REGISTRATION broadcast that GCMBroadcastReceiver passes on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = getRegistrationId(context);
		// Unlike the GCM library, which asks Google's service for a registration id, this reuses
		// the kept id or makes one on the device and broadcasts it at once; the senderIds are
		// ignored.
		if (registrationId.length() == 0) {
			registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", registrationId);
		context.sendBroadcast(intent);
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Kept when GCM hands the app a registration id. */
	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/** The real client unregisters its retry receiver here; the stand-in holds none. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
