/*
 * Holds the agent's process-wide state in static members backed by the default SharedPreferences:
 * Settings-screen values, the MDM payload's URLs and topic, a generated UDID and push magic, and
 * the enrollment state. init() stores the application context, registers a listener for setting
 * changes, creates the notification channel and re-arms the periodic connection when already
 * enrolled. State moves between logged out, logging in and logged in, and every change arms or
 * cancels the repeating alarm that starts the Connect command. The rest wraps notifications,
 * device-policy calls, two PKCS12 certificate stores keyed by the UDID, and HTTP connections.
 */
package com.brarilin.www.mdmagent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.app.admin.DevicePolicyManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdm.profile.PasswordPolicyProfile;
import com.brarilin.www.mdm.profile.ProvisioningProfile;
import com.brarilin.www.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The agent's global state, all static: the settings the Settings screen edits, the MDM payload's
 * settings, the device identity, the enrollment state, the notices shown to the user and the
 * device calls the profiles and commands make. init() must run first; it keeps the application
 * context and reads the stored values.
 */
public class MdmAgent {
	private static final String TAG = "MdmAgent";

	// Keys the Settings screen writes (res/xml/preferences.xml)
	public static final String PREF_AUTO_CONNECT_INTERVAL = "autoConnectInterval";
	/**
	 * Stored by the Settings screen as a string, hence parsed with parseLong rather than read as a
	 * long.
	 */
	public static final String PREF_MAX_MESSAGE_AGE = "maxMessageAge";
	public static final String PREF_DEBUG_MODE = "debugMode";

	// Keys of the values the agent keeps for itself
	private static final String PREF_LOCATION_REPORTING = "locationReporting";
	private static final String PREF_SERVER_URL = "serverURL";
	private static final String PREF_SERVER_VERSION = "serverVersion";
	private static final String PREF_SERVER_API_VERSION = "serverAPIVersion";
	private static final String PREF_OTA_BOOTSTRAP_URL = "otaBootstrapURL";
	private static final String PREF_SERVER = "server";
	private static final String PREF_CHALLENGE = "challenge";
	private static final String PREF_SMS_PHONE_NUMBER = "smsPhoneNumber";
	private static final String PREF_PROFILE_SERVICE_URL = "profileServiceURL";
	private static final String PREF_MDM_CHECK_IN_URL = "mdmCheckInURL";
	private static final String PREF_MDM_SERVER_URL = "mdmServerURL";
	private static final String PREF_MDM_TOPIC = "mdmTopic";
	private static final String PREF_MDM_ACCESS_RIGHTS = "mdmAccessRights";
	private static final String PREF_UDID = "udid";
	private static final String PREF_PUSH_MAGIC = "pushMagic";
	private static final String PREF_TOKEN_UPDATE_TIME = "tokenUpdateTime";
	private static final String PREF_STATE = "state";
	private static final String PREF_NOTIFICATION_ID = "notificationId";

	/**
	 * A string because the interval preference is kept as text; 900 seconds is 15 minutes.
	 */
	public static final String DEFAULT_AUTO_CONNECT_INTERVAL = "900";
	public static final int MIN_AUTO_CONNECT_PERIOD = 60;
	/**
	 * 4 * 60 * 60 = 14400 seconds, or four hours. getAutoConnectPeriod and setAutoConnectPeriod
	 * clamp to this and to the 60-second minimum.
	 */
	public static final int MAX_AUTO_CONNECT_PERIOD = 4 * 60 * 60;

	/** A launch sends a token update at most this often; a new GCM registration id resets it. */
	static final long TOKEN_UPDATE_INTERVAL = 60 * 60 * 1000;

	public static final String MESSAGE_INTENT = "com.brarilin.www.mdmagent.MESSAGE_INTENT";
	public static final String MESSAGE_ACTION = "com.brarilin.www.mdmagent.MESSAGE_ACTION";
	public static final String UPDATE_ACTION = "com.brarilin.www.mdmagent.UPDATE_ACTION";
	public static final String PROFILE_REMOVED_INTENT = "com.brarilin.www.mdmagent.PROFILE_REMOVED_INTENT";

	private static final String NOTIFICATION_CHANNEL = "mdm";
	private static final String INSTALL_APPLICATION_TAG = "install:";
	private static final String REMOVE_APPLICATION_TAG = "remove:";
	private static final int APPLICATION_NOTIFICATION_ID = 1;

	/**
	 * File names under the app's private files directory, used by loadKeyStore and saveKeyStore.
	 */
	private static final String CLIENT_KEYSTORE = "client.keystore";
	private static final String TRUST_KEYSTORE = "trust.keystore";

	/**
	 * 30,000 ms, used for both the connect timeout and the read timeout of urlConnection.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;

	/** Messages older than this many milliseconds are dropped when loaded; 0 keeps them all. */
	public static long mMaxMessageAge = 0;

	/**
	 * Set once by init() to the application context, so the static field never keeps an activity
	 * alive; null until then.
	 */
	private static Context mContext = null;
	/**
	 * Null until init(). Only some readers check for that; the others need init() to have run.
	 */
	private static SharedPreferences mPreferences = null;
	private static List<PackageInfo> mInstalledPackages = null;
	/**
	 * Held weakly so that keeping it here does not stop a finished activity from being
	 * garbage-collected.
	 */
	private static WeakReference<ConfigurationProfileListActivity> mConfigurationProfileListActivity = null;

	/** Held here because SharedPreferences keeps its listeners only weakly. */
	private static final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Only these two keys are acted on. A changed max message age is reparsed at once, and
			// a changed interval re-arms the alarm, which scheduleConnect skips unless enrolled.
			if (PREF_MAX_MESSAGE_AGE.equals(key)) {
				mMaxMessageAge = parseLong(preferences.getString(PREF_MAX_MESSAGE_AGE, "0"));
			} else if (PREF_AUTO_CONNECT_INTERVAL.equals(key)) {
				scheduleConnect();
			}
		}
	};

	public static synchronized void init(Context context) {
		// Only the first call does anything, so later calls with other contexts are ignored.
		// synchronized keeps two first calls from both initialising.
		if (mContext == null) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			mPreferences.registerOnSharedPreferenceChangeListener(mSettingsListener);
			mMaxMessageAge = parseLong(mPreferences.getString(PREF_MAX_MESSAGE_AGE, "0"));
			DeviceManager.updateBatteryLevel(mContext, true);
			// Android O and later need a channel before a notification can be posted on it;
			// buildNotification uses the same channel id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
						mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager().createNotificationChannel(channel);
			}
			// Alarms do not survive a reboot, so an enrolled device re-arms its periodic
			// connection each time the agent starts.
			if (State.loggedIn()) {
				scheduleConnect();
			}
		}
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setConfigurationProfileListActivity(ConfigurationProfileListActivity activity) {
		mConfigurationProfileListActivity = new WeakReference<ConfigurationProfileListActivity>(activity);
	}

	private static long parseLong(String value) {
		// A null or non-numeric value gives 0 instead of throwing, e.g. "abc" gives 0 and "120"
		// gives 120.
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String getString(String key) {
		// Null both for a missing key and before init().
		return mPreferences != null ? mPreferences.getString(key, null) : null;
	}

	private static void putString(String key, String value) {
		// commit() writes synchronously, so the value is on disk when this returns; needs init().
		mPreferences.edit().putString(key, value).commit();
	}

	/*
	 * Settings
	 */

	public static boolean getDebugMode() {
		// False before init() and when the setting was never set.
		return mPreferences != null && mPreferences.getBoolean(PREF_DEBUG_MODE, false);
	}

	/** Seconds between the periodic connections to the server, within 60 .. 14400. */
	public static int getAutoConnectPeriod() {
		// Worked values: "30" becomes 60; "abc" parses to 0 and also becomes 60; "900" stays 900;
		// "99999" becomes 14400.
		String value = mPreferences != null ? mPreferences.getString(PREF_AUTO_CONNECT_INTERVAL, DEFAULT_AUTO_CONNECT_INTERVAL) : DEFAULT_AUTO_CONNECT_INTERVAL;
		int period = (int) parseLong(value);
		return Math.max(MIN_AUTO_CONNECT_PERIOD, Math.min(MAX_AUTO_CONNECT_PERIOD, period));
	}

	/** Stores the period clamped to 60 .. 14400 seconds; the settings listener reschedules the alarm. */
	public static void setAutoConnectPeriod(int seconds) {
		int period = Math.max(MIN_AUTO_CONNECT_PERIOD, Math.min(MAX_AUTO_CONNECT_PERIOD, seconds));
		// Stored as text, the form the Settings screen writes for this key, so
		// getAutoConnectPeriod parses both alike.
		putString(PREF_AUTO_CONNECT_INTERVAL, String.valueOf(period));
	}

	public static boolean getLocationReportingEnabled() {
		// Defaults to true. Unlike getDebugMode it reads mPreferences without a null check, so
		// init() must have run.
		return mPreferences.getBoolean(PREF_LOCATION_REPORTING, true);
	}

	public static void setLocationReportingEnabled(boolean enabled) {
		mPreferences.edit().putBoolean(PREF_LOCATION_REPORTING, enabled).commit();
	}

	public static String getServerURL() {
		return getString(PREF_SERVER_URL);
	}

	public static void setServerURL(String serverURL) {
		putString(PREF_SERVER_URL, serverURL);
	}

	public static String getServerVersion() {
		return getString(PREF_SERVER_VERSION);
	}

	public static void setServerVersion(String serverVersion) {
		putString(PREF_SERVER_VERSION, serverVersion);
	}

	public static int getServerAPIVersion() {
		// Defaults to 1 when no version was stored.
		return mPreferences.getInt(PREF_SERVER_API_VERSION, 1);
	}

	public static void setServerAPIVersion(int serverAPIVersion) {
		mPreferences.edit().putInt(PREF_SERVER_API_VERSION, serverAPIVersion).commit();
	}

	public static String getOtaBootstrapURL() {
		return getString(PREF_OTA_BOOTSTRAP_URL);
	}

	public static void setOtaBootstrapURL(String otaBootstrapURL) {
		putString(PREF_OTA_BOOTSTRAP_URL, otaBootstrapURL);
	}

	public static void setServer(String server) {
		putString(PREF_SERVER, server);
	}

	public static String getChallenge() {
		return getString(PREF_CHALLENGE);
	}

	public static void setChallenge(String challenge) {
		putString(PREF_CHALLENGE, challenge);
	}

	public static String getSMSPhoneNumber() {
		return getString(PREF_SMS_PHONE_NUMBER);
	}

	public static void setSMSPhoneNumber(String smsPhoneNumber) {
		putString(PREF_SMS_PHONE_NUMBER, smsPhoneNumber);
	}

	/** The profile service that answered the bootstrap; follow-up requests go back to it. */
	public static String getProfileServiceURL() {
		return getString(PREF_PROFILE_SERVICE_URL);
	}

	public static void setProfileServiceURL(String profileServiceURL) {
		putString(PREF_PROFILE_SERVICE_URL, profileServiceURL);
	}

	/*
	 * MDM payload settings
	 */

	public static boolean areMdmPreferencesSet() {
		// True only when the check-in URL, server URL and topic are all stored; access rights are
		// not required.
		return getMdmCheckInURL() != null && getString(PREF_MDM_SERVER_URL) != null && getMdmTopic() != null;
	}

	public static boolean mdmPreferencesMatch(MdmProfile profile) {
		// The profile's CheckInURL, ServerURL and Topic must not be null, since equals is called
		// on them. A stored value that is missing compares as unequal, and access rights compare
		// against 0 when none are stored.
		return profile.CheckInURL.equals(getMdmCheckInURL())
				&& profile.ServerURL.equals(getString(PREF_MDM_SERVER_URL))
				&& profile.Topic.equals(getMdmTopic())
				&& profile.AccessRights == getAccessRights();
	}

	/**
	 * Stores the payload's settings, points the command connection at its ServerURL and checks in
	 * with the server.
	 */
	public static void setMdmPreferences(Context context, MdmProfile profile) {
		// All five keys go in one commit, so readers never see half of the payload's settings. The
		// general server URL is overwritten with the payload's ServerURL.
		mPreferences.edit()
				.putString(PREF_MDM_CHECK_IN_URL, profile.CheckInURL)
				.putString(PREF_MDM_SERVER_URL, profile.ServerURL)
				.putString(PREF_MDM_TOPIC, profile.Topic)
				.putInt(PREF_MDM_ACCESS_RIGHTS, profile.AccessRights)
				.putString(PREF_SERVER_URL, profile.ServerURL)
				.commit();
		// Queued only after the commit has returned, so the values are already stored when the
		// Authenticate intent is handled.
		MdmIntentService.runIntentInService(context, new Intent("com.brarilin.www.mdm.Authenticate"));
	}

	public static void resetMdmPreferences(Context context) {
		// Removes the same five keys that setMdmPreferences writes, including the general server
		// URL, so areMdmPreferencesSet() becomes false.
		mPreferences.edit()
				.remove(PREF_MDM_CHECK_IN_URL)
				.remove(PREF_MDM_SERVER_URL)
				.remove(PREF_MDM_TOPIC)
				.remove(PREF_MDM_ACCESS_RIGHTS)
				.remove(PREF_SERVER_URL)
				.commit();
	}

	public static String getMdmCheckInURL() {
		return getString(PREF_MDM_CHECK_IN_URL);
	}

	public static String getMdmTopic() {
		return getString(PREF_MDM_TOPIC);
	}

	/** The MdmProfile access-right bits; 0 when not enrolled. */
	public static int getAccessRights() {
		return mPreferences != null ? mPreferences.getInt(PREF_MDM_ACCESS_RIGHTS, 0) : 0;
	}

	/*
	 * Identity and push
	 */

	/** 40 hex digits, made once and kept. */
	public static synchronized String getUDID() {
		// synchronized so that two first calls cannot each create and store a different id. The
		// UDID is also the password of both certificate stores, so replacing it would leave the
		// stored key stores unreadable.
		String udid = getString(PREF_UDID);
		if (udid == null) {
			byte[] bytes = new byte[20];
			new SecureRandom().nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// "%02x" formats each byte as its unsigned two-digit value, e.g. 10 gives "0a" and
				// -1 gives "ff", so 20 bytes always give 40 characters.
				hex.append(String.format("%02x", b));
			}
			udid = hex.toString();
			putString(PREF_UDID, udid);
		}
		return udid;
	}

	/** Made once and kept; the server sends it back in the pushes meant for this device. */
	public static synchronized String getPushMagic() {
		String pushMagic = getString(PREF_PUSH_MAGIC);
		if (pushMagic == null) {
			// An upper-case random UUID of 36 characters, hyphens included.
			pushMagic = UUID.randomUUID().toString().toUpperCase();
			putString(PREF_PUSH_MAGIC, pushMagic);
		}
		return pushMagic;
	}

	public static String getSerialNumber() {
		return VersionedBuild.getInstance().getSerialNumber();
	}

	private static PackageInfo getPackageInfo() {
		try {
			// Null when the package manager cannot find the agent's own package; the two version
			// getters then fall back to "" and 0.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		return (info != null && info.versionName != null) ? info.versionName : "";
	}

	public static int getVersionNumber() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	public static void resetTokenUpdateTime() {
		// A time of 0 lets the next tokenUpdate() send at once, since the current time minus 0
		// always exceeds the interval.
		mPreferences.edit().putLong(PREF_TOKEN_UPDATE_TIME, 0).commit();
	}

	static void setTokenUpdateTime() {
		// The send time that tokenUpdate() measures the hour from; tokenUpdate() itself does not
		// set it.
		mPreferences.edit().putLong(PREF_TOKEN_UPDATE_TIME, System.currentTimeMillis()).commit();
	}

	/*
	 * Enrollment state
	 */

	public static class State {
		/**
		 * Stored as an int under PREF_STATE; a device that was never enrolled reads as LOGGED_OUT.
		 */
		public static final int LOGGED_OUT = 0;
		public static final int LOGGING_IN = 1;
		public static final int LOGGED_IN = 2;

		private static int get() {
			// Also LOGGED_OUT before init(), so State queries are usable before the preferences
			// exist.
			return mPreferences != null ? mPreferences.getInt(PREF_STATE, LOGGED_OUT) : LOGGED_OUT;
		}

		/**
		 * Forces a state. Being logged in keeps the periodic connection scheduled. A message ends
		 * the loading dialogs with an alert.
		 */
		public static void set(int state, String message) {
			Log.i(TAG, "State: " + get() + " -> " + state);
			mPreferences.edit().putInt(PREF_STATE, state).commit();
			// Every state change re-arms or cancels the alarm, so setting LOGGED_IN twice just
			// replaces the existing alarm.
			if (state == LOGGED_IN) {
				scheduleConnect();
			} else {
				cancelConnect();
			}
			if (message != null) {
				// Ordered, as DeviceManager sends its loading broadcasts, so that it comes before
				// the end of loading that follows it.
				Intent intent = new Intent(DeviceManager.LOADING_INTENT);
				// Limited to the agent's own package so that no other app receives the enrollment
				// alert.
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("loading", false);
				intent.putExtra("alertTitle", "Enroll Device");
				intent.putExtra("alertMessage", message);
				mContext.sendOrderedBroadcast(intent, null);
			}
		}

		/**
		 * Starts enrollment with the stored parameters: registers with GCM, whose answer starts
		 * the bootstrap. Returns null, or the error to show.
		 */
		public static String login() {
			// Both the bootstrap URL and the challenge must be stored, normally from the
			// enrollment link. The state stays unchanged when either is missing.
			if (getOtaBootstrapURL() == null || getChallenge() == null) {
				return "Enrollment settings are missing - please use the enrollment link from your administrator.";
			}
			set(LOGGING_IN, null);
			// An empty registration id means GCM registration has not completed, so registering
			// comes first; with an id, the bootstrap is queued directly. Either way the state is
			// already LOGGING_IN when this call returns null.
			if (GCMRegistrar.getRegistrationId(mContext).length() == 0) {
				GCMRegistrar.register(mContext, GCMIntentService.SENDER_ID);
			} else {
				MdmIntentService.runIntentInService(mContext, new Intent("com.brarilin.www.mdm.OtaBootstrap"));
			}
			return null;
		}

		/**
		 * Sends the server the push token again, at most once per TOKEN_UPDATE_INTERVAL. Returns
		 * null, or the error to show.
		 */
		public static String tokenUpdate() {
			if (!loggedIn()) {
				return "Device is not enrolled.";
			}
			// Worked case: an update sent 30 minutes ago gives 1,800,000 ms, under the 3,600,000
			// ms interval, so nothing is sent and null is returned, as for success.
			long last = mPreferences.getLong(PREF_TOKEN_UPDATE_TIME, 0);
			if (System.currentTimeMillis() - last < TOKEN_UPDATE_INTERVAL) {
				return null;
			}
			// Without a registration id it registers with GCM instead of sending.
			if (GCMRegistrar.getRegistrationId(mContext).length() == 0) {
				GCMRegistrar.register(mContext, GCMIntentService.SENDER_ID);
			} else {
				Intent intent = new Intent("com.brarilin.www.mdm.TokenUpdate");
				intent.putExtra("push_magic", getPushMagic());
				MdmIntentService.runIntentInService(mContext, intent);
			}
			return null;
		}

		/** Ends the session; clearEnrollment also forgets the enrollment link's parameters. */
		public static void logout(boolean clearEnrollment) {
			set(LOGGED_OUT, null);
			if (clearEnrollment) {
				// The MDM payload's settings are not touched here; resetMdmPreferences clears
				// those.
				mPreferences.edit().remove(PREF_OTA_BOOTSTRAP_URL).remove(PREF_SERVER).remove(PREF_CHALLENGE).commit();
			}
		}

		/** Aborts an enrollment under way and shows the message. */
		public static void reset(String message) {
			// Only LOGGING_IN is turned into LOGGED_OUT. Any other state is set again to itself,
			// which still re-arms or cancels the alarm and shows the message.
			Log.w(TAG, "reset(): " + message);
			set(loggingIn() ? LOGGED_OUT : get(), message);
		}

		public static boolean loggedIn() {
			return get() == LOGGED_IN;
		}

		public static boolean loggingIn() {
			return get() == LOGGING_IN;
		}

		public static boolean loggedOut() {
			return get() == LOGGED_OUT;
		}
	}

	/*
	 * Periodic connection
	 */

	private static PendingIntent connectPendingIntent() {
		// Built the same way each time (same action, class and request code 0), so the
		// PendingIntent made by cancelConnect matches the scheduled one. Extras do not take part
		// in that match, and FLAG_UPDATE_CURRENT refreshes them.
		Intent intent = new Intent("com.brarilin.www.mdm.Connect");
		intent.setClass(mContext, MdmIntentService.class);
		intent.putExtra("command_uuid", "MDM_PushMagic: " + getPushMagic());
		intent.putExtra("push_magic", getPushMagic());
		return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** While logged in, connects every getAutoConnectPeriod() seconds. */
	static void scheduleConnect() {
		if (mContext == null || !State.loggedIn()) {
			return;
		}
		// Seconds are turned into milliseconds in long arithmetic, so the default 900 gives
		// 900,000 ms. The first run is one full period from now, not immediately.
		long period = getAutoConnectPeriod() * 1000L;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with a matching PendingIntent replaces the earlier one, so repeated
		// calls keep a single repeating alarm. Inexact repeats let the system batch the wake-ups.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + period, period, connectPendingIntent());
	}

	private static void cancelConnect() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(connectPendingIntent());
	}

	/*
	 * User notices
	 */

	private static NotificationManager notificationManager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A new id for each notice, never 0. */
	private static synchronized int nextNotificationId() {
		// Worked values: a stored 5 gives 6, a stored 100000 wraps to 1, and an absent key gives
		// 1, so ids cycle through 1 .. 100000. synchronized keeps two callers in this process from
		// getting the same id.
		int id = mPreferences.getInt(PREF_NOTIFICATION_ID, 0) % 100000 + 1;
		mPreferences.edit().putInt(PREF_NOTIFICATION_ID, id).commit();
		return id;
	}

	private static Notification buildNotification(String title, String text, Intent intent, int requestCode) {
		// The request code keeps each notice's PendingIntent distinct; with a shared code,
		// FLAG_UPDATE_CURRENT would overwrite the extras of earlier notices.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(mContext, NOTIFICATION_CHANNEL)
				: new Notification.Builder(mContext);
		// The big-text style shows the whole text when expanded, and auto-cancel removes the
		// notice once it is tapped.
		return builder.setSmallIcon(R.drawable.ic_stat_notify_msg)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
	}

	/** Posts a notice that opens the intent, which is told the notice's id. */
	private static void postNotice(int notificationId, String title, String text, Intent intent) {
		// Needed to start an activity from the application context rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notificationId", notificationId);
		// The same id serves as the notification id and the request code, so each posted notice
		// gets its own tap intent.
		notificationManager().notify(notificationId, buildNotification(title, text, intent, notificationId));
	}

	/** A broadcast to the agent's own receivers. */
	static void sendBroadcast(Intent intent) {
		// Restricting to the agent's package keeps these internal broadcasts away from other apps.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Keeps a message (isMessage) or an update as an MdmMessage, posts its notification, which
	 * opens the Messages screen, and tells that screen to reload.
	 */
	public static void notifyMessage(String text, boolean isMessage) {
		int notificationId = nextNotificationId();
		MdmMessage message = new MdmMessage(mContext, notificationId, text, isMessage);
		Intent intent = new Intent(mContext, MessageListActivity.class);
		intent.setAction(isMessage ? MESSAGE_ACTION : UPDATE_ACTION);
		// With SINGLE_TOP, an open Messages screen at the top of its task gets the intent through
		// onNewIntent instead of a second copy being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("message", text);
		// dateTimeString is read from the MdmMessage just built, so the screen gets the same time
		// that the message object holds.
		intent.putExtra("dateTimeString", message.dateTimeString);
		postNotice(notificationId, mContext.getString(R.string.notify_title), text, intent);
		sendBroadcast(new Intent(MESSAGE_INTENT));
	}

	public static void updateUser(String text) {
		notifyMessage(text, false);
	}

	/**
	 * An installed profile's notice opens it; a removed one's (its file is gone) opens the
	 * Profiles screen with the notice, and screens showing that profile close.
	 */
	public static void notifyUser(ConfigurationProfile profile, boolean installed, int resId) {
		int notificationId = nextNotificationId();
		String title = mContext.getString(resId);
		Intent intent;
		if (installed) {
			intent = new Intent(mContext, ConfigurationProfileActivity.class);
			intent.putExtra("configurationProfileFile", profile.file);
		} else {
			intent = new Intent(mContext, ConfigurationProfileListActivity.class);
			intent.putExtra("message", title + ": " + profile.PayloadDisplayName);
			Intent removedIntent = new Intent(PROFILE_REMOVED_INTENT);
			removedIntent.putExtra("PayloadIdentifier", profile.PayloadIdentifier);
			sendBroadcast(removedIntent);
		}
		postNotice(notificationId, title, profile.PayloadDisplayName, intent);
		sendBroadcast(new Intent(DeviceManager.UPDATE_INTENT));
	}

	public static void notifyUser(ProvisioningProfile profile, int resId) {
		Intent intent = new Intent(mContext, ProvisioningProfileActivity.class);
		// Opens the provisioning profile's file; the notice text is the profile's Name rather than
		// a display name.
		intent.putExtra("configurationProfileFile", profile.file);
		postNotice(nextNotificationId(), mContext.getString(resId), profile.Name, intent);
	}

	/** The notice opens the pending ".new" profile for the user to install. */
	public static void promptUserToInstall(ConfigurationProfile profile, int resId, String followupProfileServiceRequest) {
		Intent intent = new Intent(mContext, ConfigurationProfileActivity.class);
		intent.putExtra("configurationProfileFile", profile.file);
		// Added only when non-null, so its absence marks the case with no follow-up request.
		if (followupProfileServiceRequest != null) {
			intent.putExtra("profile_service_request_string", followupProfileServiceRequest);
		}
		postNotice(nextNotificationId(), mContext.getString(resId), profile.PayloadDisplayName, intent);
	}

	/** The notice leads to the package's page in the app store. */
	public static void notifyUserToInstallApplication(String packageName, String text) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A tag of "install:" plus the package name, with the fixed id 1, gives one notice per
		// package. A new notice for the same package replaces the old one, and
		// removeInstallApplicationNotifications cancels it by the same pair. The request code
		// still comes from nextNotificationId.
		notificationManager().notify(INSTALL_APPLICATION_TAG + packageName, APPLICATION_NOTIFICATION_ID,
				buildNotification(mContext.getString(R.string.notify_title), text, intent, nextNotificationId()));
	}

	/** The notice asks the system to uninstall the package. */
	public static void notifyUserToRemoveApplication(String packageName, String text) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tagged "remove:" so it never collides with the install notice for the same package;
		// nothing in this class cancels it.
		notificationManager().notify(REMOVE_APPLICATION_TAG + packageName, APPLICATION_NOTIFICATION_ID,
				buildNotification(mContext.getString(R.string.notify_title), text, intent, nextNotificationId()));
	}

	public static void removeInstallApplicationNotifications(String packageName) {
		notificationManager().cancel(INSTALL_APPLICATION_TAG + packageName, APPLICATION_NOTIFICATION_ID);
	}

	/*
	 * Device
	 */

	public static void lockNow() {
		VersionedDevicePolicyManager.getInstance(mContext).lockNow();
	}

	public static void setCameraDisabled(boolean disabled) {
		VersionedDevicePolicyManager.getInstance(mContext).setCameraDisabled(disabled);
	}

	@SuppressWarnings("deprecation")
	public static void setBluetoothDisabled(boolean disabled) {
		// Null on a device without Bluetooth, in which case nothing happens. A SecurityException
		// from a missing permission is logged and swallowed.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			try {
				if (disabled) {
					adapter.disable();
				} else {
					adapter.enable();
				}
			} catch (SecurityException e) {
				Log.w(TAG, "setBluetoothDisabled(): " + e.getMessage());
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static void setWifiDisabled(boolean disabled) {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(!disabled);
	}

	/**
	 * Applies the merged password policy through the device admin; false when the admin is not
	 * active, as nothing can then be applied.
	 */
	public static boolean applyPasswordPolicyProfile(PasswordPolicyProfile master) {
		VersionedDevicePolicyManager dpm = VersionedDevicePolicyManager.getInstance(mContext);
		int quality;
		// The checks run in order of strength and the first match wins. For example,
		// requireAlphanumeric true with allowSimple false gives ALPHANUMERIC, and minComplexChars
		// 2 alone gives COMPLEX.
		if (master.requireComplex || master.minComplexChars > 0) {
			quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
		} else if (master.requireAlphanumeric) {
			quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
		} else if (!master.allowSimple) {
			quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
		} else if (master.forcePIN) {
			quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
		} else {
			quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		}
		dpm.setPasswordQuality(quality);
		dpm.setPasswordMinimumLength(master.minLength);
		dpm.setPasswordMinimumLetters(master.minLetters);
		dpm.setPasswordMinimumLowerCase(master.minLowercase);
		dpm.setPasswordMinimumUpperCase(master.minUppercase);
		dpm.setPasswordMinimumNumeric(master.minNumeric);
		dpm.setPasswordMinimumNonLetter(master.minNonLetters);
		dpm.setPasswordMinimumSymbols(master.minComplexChars);
		dpm.setMaximumFailedPasswordsForWipe(master.maxFailedAttempts);
		// Minutes to milliseconds, e.g. 5 gives 300,000 ms; the 1000L makes the product long.
		dpm.setMaximumTimeToLock(master.maxInactivity * 60 * 1000L);
		// Days to milliseconds: 90 days gives 7,776,000,000 ms, which would not fit in an int, and
		// the final multiply by 1000L is done in long.
		dpm.setPasswordExpirationTimeout(master.maxPINAgeInDays * 24 * 60 * 60 * 1000L);
		dpm.setPasswordHistoryLength(master.pinHistory);
		// Encryption is only ever switched on here; a policy without forceEncryption leaves the
		// current setting as it is.
		if (master.forceEncryption) {
			dpm.setStorageEncryption(true);
		}
		// All the policy calls are made first; the return value only reports whether the admin is
		// active afterwards.
		return dpm.isAdminActive();
	}

	public static boolean removePasswordSettings() {
		VersionedDevicePolicyManager dpm = VersionedDevicePolicyManager.getInstance(mContext);
		// Resets each value that applyPasswordPolicyProfile sets to its least strict value;
		// storage encryption is left unchanged.
		dpm.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		dpm.setPasswordMinimumLength(0);
		dpm.setPasswordMinimumLetters(0);
		dpm.setPasswordMinimumLowerCase(0);
		dpm.setPasswordMinimumUpperCase(0);
		dpm.setPasswordMinimumNumeric(0);
		dpm.setPasswordMinimumNonLetter(0);
		dpm.setPasswordMinimumSymbols(0);
		dpm.setMaximumFailedPasswordsForWipe(0);
		dpm.setMaximumTimeToLock(0);
		dpm.setPasswordExpirationTimeout(0);
		dpm.setPasswordHistoryLength(0);
		return dpm.isAdminActive();
	}

	/*
	 * Certificate stores: app-owned PKCS12 files, the client store for the device's own
	 * certificates and identity, the trust store for the CA certificates enrollment brings.
	 */

	private static KeyStore loadKeyStore(Context context, String name) throws GeneralSecurityException, IOException {
		// Each store is a PKCS12 file in app-private storage, loaded with the UDID as its
		// password.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		File file = context.getFileStreamPath(name);
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			try {
				keyStore.load(in, getUDID().toCharArray());
			} finally {
				in.close();
			}
		} else {
			// A missing file gives a new empty store, so the first addEntry creates the file.
			keyStore.load(null, null);
		}
		return keyStore;
	}

	private static void saveKeyStore(Context context, String name, KeyStore keyStore) throws GeneralSecurityException, IOException {
		// MODE_PRIVATE replaces the whole file with the current contents of keyStore.
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			keyStore.store(out, getUDID().toCharArray());
		} finally {
			out.close();
		}
	}

	private static void addEntry(Context context, String name, String alias, X509Certificate certificate, PrivateKey key) throws CertificateException {
		try {
			// A read-modify-write of the whole file, so an alias already present is overwritten. A
			// key entry also uses the UDID as its key password and stores the certificate as a
			// one-element chain. Load and save failures are rethrown as CertificateException.
			KeyStore keyStore = loadKeyStore(context, name);
			if (key != null) {
				keyStore.setKeyEntry(alias, key, getUDID().toCharArray(), new Certificate[] { certificate });
			} else {
				keyStore.setCertificateEntry(alias, certificate);
			}
			saveKeyStore(context, name, keyStore);
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		} catch (IOException e) {
			throw new CertificateException(e);
		}
	}

	public static void addClientCertificate(Context context, X509Certificate certificate, String alias) throws CertificateException {
		addEntry(context, CLIENT_KEYSTORE, alias, certificate, null);
	}

	/** Keeps a certificate issued to this device together with its private key. */
	public static void addClientIdentity(Context context, X509Certificate certificate, PrivateKey key, String alias) throws CertificateException {
		addEntry(context, CLIENT_KEYSTORE, alias, certificate, key);
	}

	public static void addTrustCertificate(Context context, X509Certificate certificate, String alias) throws CertificateException {
		addEntry(context, TRUST_KEYSTORE, alias, certificate, null);
	}

	public static void removeClientCertificate(Context context, String alias) {
		try {
			KeyStore keyStore = loadKeyStore(context, CLIENT_KEYSTORE);
			// A null or unknown alias leaves the file untouched; any failure is logged, not
			// thrown.
			if (alias != null && keyStore.containsAlias(alias)) {
				keyStore.deleteEntry(alias);
				saveKeyStore(context, CLIENT_KEYSTORE, keyStore);
			}
		} catch (Exception e) {
			Log.e(TAG, "removeClientCertificate()", e);
		}
	}

	public static void removeAllClientCertificates(Context context) {
		// Deletes the whole file, so the next load starts from an empty store.
		context.deleteFile(CLIENT_KEYSTORE);
	}

	public static void removeAllTrustCertificates(Context context) {
		context.deleteFile(TRUST_KEYSTORE);
	}

	/*
	 * Packages
	 */

	public static List<PackageInfo> getInstalledPackages() {
		// Read once and cached; updateInstalledPackages() must be called to see later installs or
		// removals.
		if (mInstalledPackages == null) {
			updateInstalledPackages();
		}
		return mInstalledPackages;
	}

	public static void updateInstalledPackages() {
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		// Falls back to an empty list, so getInstalledPackages never returns null.
		mInstalledPackages = packages != null ? packages : new ArrayList<PackageInfo>();
	}

	public static String getUtf8ApplicationName(ApplicationInfo applicationInfo) {
		return getUtf8String(mContext.getPackageManager().getApplicationLabel(applicationInfo).toString());
	}

	/**
	 * The text as it survives a UTF-8 plist: unpaired surrogates become '?' and control
	 * characters other than tab, newline and return are dropped. Null gives "".
	 */
	public static String getUtf8String(String text) {
		if (text == null) {
			return "";
		}
		String utf8 = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		StringBuilder result = new StringBuilder(utf8.length());
		for (int i = 0; i < utf8.length(); i++) {
			char c = utf8.charAt(i);
			// Keeps every char from 0x20 up, DEL included, plus tab, newline and return; a bell
			// character 0x07, for example, is dropped.
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				result.append(c);
			}
		}
		return result.toString();
	}

	/*
	 * The agent's own use of the device
	 */

	/** The agent's CPU time over its run time, as a percentage; null before any time has passed. */
	public static String getCPUUsage() {
		// Worked case: 250 ms of CPU time over 10,000 ms of run time gives "2.5%".
		long elapsed = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
		if (elapsed <= 0) {
			return null;
		}
		return String.format("%.1f%%", 100.0 * Process.getElapsedCpuTime() / elapsed);
	}

	/** Megabytes of heap the agent uses. */
	public static int getUsedMemorySize() {
		Runtime runtime = Runtime.getRuntime();
		// Bytes in use by the heap divided by 1,048,576 and truncated, e.g. 52,428,800 bytes gives
		// 50.
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
	}

	public static void email(Context context, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, "Send email");
		// An activity can start the chooser in its own task; any other context needs NEW_TASK.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/*
	 * HTTP
	 */

	/**
	 * Opens a connection and sends the body, if any. Returns null for a malformed URL; the caller
	 * reads the response and disconnects.
	 */
	public static HttpURLConnection urlConnection(String urlString, String method, String contentType, byte[] body, String accept, boolean followRedirects) throws IOException {
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Log.e(TAG, "urlConnection(): malformed URL " + urlString);
			return null;
		}
		// Connection failures are not caught here; openConnection and the write below throw
		// IOException to the caller.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(CONNECT_TIMEOUT);
		// With followRedirects false, a 3xx response is returned to the caller as it is.
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setUseCaches(false);
		// The User-Agent is the app name, a slash and the version name, with an empty version when
		// none is found.
		connection.setRequestProperty("User-Agent", mContext.getString(R.string.app_name) + "/" + getVersionName());
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (body != null) {
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			connection.setDoOutput(true);
			// Fixed-length streaming sends the exact body length as Content-Length and stops the
			// body from being buffered; it must be set before getOutputStream().
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				// Writing the body here sends the request, and the caller then only reads the
				// response. Without a body nothing is written, and the request goes out when the
				// caller first reads.
				out.write(body);
			} finally {
				out.close();
			}
		}
		return connection;
	}
}
