/*
 * Handles Google Cloud Messaging callbacks and turns them into intents run by MdmIntentService. On
 * registration it reads the MdmAgent login state and queues an OTA bootstrap while logging in, or
 * a token update carrying the push magic once logged in. For incoming messages it holds a wake
 * lock while it reads the "mdm" and "message" extras. The value "MSG_ONLY" forwards just the
 * message, and any other push magic queues a Connect. Unregistration, deleted-message and error
 * callbacks only log. generateNotification builds a status-bar notification that opens the profile
 * list.
 */
package com.brarilin.www.mdmagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passed to the base constructor as the sender whose messages this service accepts.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
        super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "onRegistered() >>> GCM Registration ID: " + registrationId);
		// MdmAgent is initialized with this context before its login state and push magic are read
		// below.
		MdmAgent.init(context);
		MdmAgent.resetTokenUpdateTime();
		// In any other state the new registration id is only logged and nothing is queued.
		if (MdmAgent.State.loggingIn()) {
			Intent sendIntent = new Intent("com.brarilin.www.mdm.OtaBootstrap");
			MdmIntentService.runIntentInService(context, sendIntent);
		} else if (MdmAgent.State.loggedIn()) {
			Intent sendIntent = new Intent("com.brarilin.www.mdm.TokenUpdate");
			sendIntent.putExtra("push_magic", MdmAgent.getPushMagic());
			MdmIntentService.runIntentInService(context, sendIntent);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "onUnregistered() >>> GCM Registration ID: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "Acquiring wakelock");
		// Taken before any work so the device stays awake until the intent is handed to
		// MdmIntentService.
		WakeLocker.acquire(context);

		Bundle extras = intent.getExtras();

		MdmAgent.init(context);
		Log.d(TAG, "GCM notification received");

		if (extras != null) {
			// The casts require both extras to be strings; any other type throws
			// ClassCastException.
			String pushMagic = (String) extras.get("mdm");
			String message = (String) extras.get("message");
			Log.d(TAG, "GCM notification pushMagic: " + pushMagic);
			Log.d(TAG, "GCM notification message: " + message);
			if (pushMagic != null) {
				// The comparison ignores case, so "msg_only" also takes this branch.
				if (pushMagic.equalsIgnoreCase("MSG_ONLY")) {
					// handle message only
					if (message != null) {
						Intent sendIntent = new Intent("com.brarilin.www.mdm.Message");
						sendIntent.putExtra("message", message);
						MdmIntentService.runIntentInService(context, sendIntent);
					}
					// Releases the lock and returns early, so the Connect intent below is never
					// queued for message-only pushes.
					WakeLocker.release();
					return;
				} else {
					Intent sendIntent = new Intent("com.brarilin.www.mdm.Connect");
					// Prefixes the push magic, so a push magic "abc" gives the command_uuid
					// "MDM_PushMagic: abc".
					sendIntent.putExtra("command_uuid","MDM_PushMagic: "+ pushMagic);
					sendIntent.putExtra("push_magic", pushMagic);
	                if (message != null) {
	                	sendIntent.putExtra("message", message);
	                }
	                MdmIntentService.runIntentInService(context, sendIntent);
				}
			}
            Log.d(TAG, "Releasing wakelock");
            WakeLocker.release();
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = "GCM Received deleted messages notification";
		Log.i(TAG, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "onError() >>>> GCM Error ID: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "GCM Received recoverable error: " + errorId);
		// The base class decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) {
		int icon = R.drawable.ic_stat_notify_msg;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both this constructor and setLatestEventInfo are deprecated, which is why warnings are
		// suppressed.
		Notification notification = new Notification(icon, message, when);

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context,
				ConfigurationProfileListActivity.class);
		// set intent so it does not start a new activity
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The id is fixed at 0, so each new notification replaces the previous one.
		notificationManager.notify(0, notification);

	}

}
