/*
 * Drives the agent's command loop end to end under Robolectric, against an in-process MdmServer.
 * Each test enrolls through EnrollmentTest.enroll and queues plist commands for the device's UDID.
 * It then triggers a connect with a GCM push, the alarm or a reload, and checks the messages the
 * server received. Helpers build command dictionaries, index answers by CommandUUID and read
 * ErrorChain texts, and tearDown stops the server each test started.
 */
package com.brarilin.www.mdmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	private final Host host = new Host();
	private MdmServer server;

	private void enroll(List<File> commandFiles) throws Exception {
		// The challenge given here must equal the one EnrollmentTest.enroll sends; otherwise
		// enrollment ends with a 403 error, as aWrongChallengeEndsTheEnrollmentWithItsAlert shows.
		server = new MdmServer(0, "secret", commandFiles);
		server.start();
		EnrollmentTest.enroll(host, server);
	}

	@After
	public void tearDown() {
		// Every test calls enroll first, so server is always set by the time this runs.
		server.stop();
	}

	/** GCM delivers a push, as the device's host does here. */
	private void push(String pushMagic, String message) {
		// The mdm extra carries the push magic the agent compares with its own, and message
		// carries the text of a message-only push.
		host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(host.app.getPackageName())
				.putExtra("mdm", pushMagic)
				.putExtra("message", message));
	}

	/**
	 * Wraps a RequestType in a Command dictionary next to its CommandUUID; tests add further keys
	 * to the inner Command dictionary.
	 */
	private static NSDictionary command(String uuid, String requestType) {
		NSDictionary command = new NSDictionary();
		command.put("RequestType", requestType);
		NSDictionary dictionary = new NSDictionary();
		dictionary.put("CommandUUID", uuid);
		dictionary.put("Command", command);
		return dictionary;
	}

	private static String get(NSDictionary dictionary, String key) {
		NSObject value = dictionary.objectForKey(key);
		// An absent key gives null, so a missing field shows up as an assertion failure rather
		// than a NullPointerException here.
		return value != null ? value.toString() : null;
	}

	/** The answers the server got, by CommandUUID. */
	private Map<String, NSDictionary> answers() {
		Map<String, NSDictionary> answers = new HashMap<String, NSDictionary>();
		for (NSDictionary message : server.getServerMessages()) {
			// A later message with the same CommandUUID overwrites an earlier one; the Idle
			// message lands under its MDM_PushMagic key.
			answers.put(get(message, "CommandUUID"), message);
		}
		return answers;
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (NSDictionary message : server.getServerMessages()) {
			statuses.add(get(message, "Status"));
		}
		return statuses;
	}

	private String errorText(NSDictionary answer) {
		// Reads USEnglishDescription from the answer's ErrorChain, which is cast to a dictionary.
		return get((NSDictionary) answer.objectForKey("ErrorChain"), "USEnglishDescription");
	}

	@Test
	public void aPushWithThePushMagicRunsTheCommandLoop() throws Exception {
		enroll(Collections.<File>emptyList());
		String udid = MdmAgent.getUDID();
		server.queueCommand(udid, command("c1", "Restrictions"));
		server.queueCommand(udid, command("c2", "ProfileList"));

		// A push whose magic is not this device's must not reach the server at all.
		push("not-this-device", null);
		assertTrue(server.getServerMessages().isEmpty());

		push(MdmAgent.getPushMagic(), null);
		// One connect sends Idle, then answers each queued command in queue order, leaving nothing
		// pending.
		assertEquals(Arrays.asList("Idle", "Acknowledged", "Acknowledged"), statuses());
		assertEquals("MDM_PushMagic: " + MdmAgent.getPushMagic(), get(server.getServerMessages().get(0), "CommandUUID"));
		assertEquals(Arrays.asList("c1", "c2"), Arrays.asList(get(server.getServerMessages().get(1), "CommandUUID"),
				get(server.getServerMessages().get(2), "CommandUUID")));
		assertTrue(server.getPendingCommands(udid).isEmpty());
	}

	@Test
	public void theAlarmAndTheMessagesRefreshConnectToo() throws Exception {
		enroll(Collections.<File>emptyList());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The repeating alarm's interval is the auto-connect period in seconds, turned into
		// milliseconds.
		assertEquals(MdmAgent.getAutoConnectPeriod() * 1000L, alarm.interval);
		// Sending the alarm's PendingIntent by hand stands for the alarm going off; one connect
		// with an empty queue yields a single Idle.
		alarm.operation.send();
		host.run();
		assertEquals(Arrays.asList("Idle"), statuses());

		NSDictionary slower = command("c1", "Restrictions");
		// A TimeInterval of 120 seconds in a command should reschedule the alarm to 120 * 1000 =
		// 120000 ms, which is checked below.
		slower.put("TimeInterval", 120);
		server.queueCommand(MdmAgent.getUDID(), slower);
		host.start(new Intent(host.app, MessageListActivity.class));
		// Reload in MessageListActivity connects again, giving Idle and then the queued command
		// acknowledged.
		host.clickAction("Reload");
		assertEquals(Arrays.asList("Idle", "Idle", "Acknowledged"), statuses());
		assertEquals(120 * 1000L, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void aMessageOnlyPushKeepsAndShowsTheMessage() throws Exception {
		enroll(Collections.<File>emptyList());
		// MSG_ONLY in place of the push magic marks a push that carries only text, so no connect
		// is made.
		push("MSG_ONLY", "Please return the device by Friday");

		assertTrue(server.getServerMessages().isEmpty());
		// The wake lock field is private, so it is read by reflection; it must no longer be held
		// once the message has been handled.
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getStaticField(WakeLocker.class, "mWakeLock")).isHeld());
		List<MdmMessage> messages = MdmMessage.loadAllMessages(host.app);
		assertEquals("Please return the device by Friday", messages.get(0).message);
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(intent -> MdmAgent.MESSAGE_INTENT.equals(intent.getAction())));
		Notification notice = host.notification();
		assertEquals("Please return the device by Friday", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MdmAgent.MESSAGE_ACTION, opens.getAction());
		assertEquals(messages.get(0).dateTimeString, opens.getStringExtra("dateTimeString"));
		// The notice opens the message by its dateTimeString and notificationId; the cast to int
		// matches getIntExtra.
		assertEquals((int) messages.get(0).notificationId, opens.getIntExtra("notificationId", 0));
	}

	@Test
	public void oneConnectAnswersACommandOfEachType() throws Exception {
		// Each stub file holds one command, and sorting by name keeps their order stable from run
		// to run.
		File[] files = new File("stubs/mdmserver/commands").listFiles();
		Arrays.sort(files);
		// Debug mode, an LTE network and a sticky battery broadcast at level 85 are set before
		// enrolling, so the device information query has known values to report.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("debugMode", true).commit();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85));
		enroll(Arrays.asList(files));
		// A GPS fix is set so the Location stub can be acknowledged with a latitude to check.
		fix(48.8566, 2.3522);

		push(MdmAgent.getPushMagic(), null);

		// One Idle, plus one answer for each stub file.
		assertEquals(1 + files.length, server.getServerMessages().size());
		Map<String, NSDictionary> answers = answers();
		for (File file : files) {
			String uuid = get((NSDictionary) PropertyListParser.parse(file), "CommandUUID");
			// The type comes from the file name: a leading number with its dash and the .plist
			// suffix are stripped, so 12-ProfileList.plist gives ProfileList.
			String type = file.getName().replaceAll("^\\d+-|\\.plist$", "");
			// RemoveApplication is the only stub expected to answer Error; every other type is
			// Acknowledged.
			String expected = type.equals("RemoveApplication") ? "Error" : "Acknowledged";
			assertEquals(type, expected, get(answers.get(uuid), "Status"));
		}
		NSDictionary deviceInformation = answers.get("00000001-0000-4000-8000-000000000001");
		NSDictionary queryResponses = (NSDictionary) deviceInformation.objectForKey("QueryResponses");
		assertEquals(MdmAgent.getUDID(), get(queryResponses, "UDID"));
		// The battery level of 85 is reported as the fraction 0.85.
		assertEquals("0.85", get(queryResponses, "BatteryLevel"));
		assertEquals("LTE", get(queryResponses, "NetworkType"));
		assertEquals("GSM", get(queryResponses, "PhoneType"));
		NSDictionary location = (NSDictionary) answers.get("00000018-0000-4000-8000-000000000018").objectForKey("Location");
		assertEquals("48.8566", get(location, "Latitude"));
		assertEquals("Prompting", get(answers.get("00000010-0000-4000-8000-000000000010"), "State"));

		// Their side effects: the profile came and went, the provisioning profile too, the
		// device is locked, rebooted, and the user was told.
		assertFalse(host.app.getFileStreamPath("mdmserver.restrictions.mobileconfig").exists());
		assertFalse(host.app.getFileStreamPath("3F1E2D4C-5B6A-4798-8A9B-0C1D2E3F4A5B.mobileprovision").exists());
		assertTrue(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertEquals(1, shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
		List<String> updates = new ArrayList<String>();
		for (MdmMessage update : MdmMessage.loadAllUpdates(host.app)) {
			updates.add(update.message);
		}
		assertTrue(updates.containsAll(Arrays.asList("The profile manager locked the device",
				"The profile manager sent a restart Wi-Fi command", "The profile manager sent a reboot command",
				"The profile manager sent an erase device command")));
	}

	@Test
	public void unknownAndBrokenCommandsGetTheirErrorsAndTheLoopGoesOn() throws Exception {
		enroll(Collections.<File>emptyList());
		String udid = MdmAgent.getUDID();
		server.queueCommand(udid, command("c1", "Frobnicate"));
		// A Payload that is not plist data makes InstallProfile a format error instead of stopping
		// the loop.
		NSDictionary broken = command("c2", "InstallProfile");
		((NSDictionary) broken.objectForKey("Command")).put("Payload", "not plist data");
		server.queueCommand(udid, broken);
		// DataRoaming and VoiceRoaming are queued with no further keys and are expected to answer
		// CommandFormatError; the ProfileList between them shows the loop keeps going.
		server.queueCommand(udid, command("c3", "DataRoaming"));
		server.queueCommand(udid, command("c4", "ProfileList"));
		server.queueCommand(udid, command("c5", "VoiceRoaming"));
		NSDictionary unknownProvisioningProfile = command("c6", "RemoveProvisioningProfile");
		((NSDictionary) unknownProvisioningProfile.objectForKey("Command")).put("UUID", "no-such-profile");
		server.queueCommand(udid, unknownProvisioningProfile);

		push(MdmAgent.getPushMagic(), null);

		Map<String, NSDictionary> answers = answers();
		assertEquals("Frobnicate is not a valid request type.", errorText(answers.get("c1")));
		assertEquals("CommandFormatError", get(answers.get("c2"), "Status"));
		assertEquals("CommandFormatError", get(answers.get("c3"), "Status"));
		assertEquals("Acknowledged", get(answers.get("c4"), "Status"));
		assertEquals("CommandFormatError", get(answers.get("c5"), "Status"));
		// The error code is read from the ErrorChain rather than from the status.
		assertEquals("12013", get((NSDictionary) answers.get("c6").objectForKey("ErrorChain"), "ErrorCode"));
	}

	@Test
	public void locationIsNotReportedOnceReportingIsDisabled() throws Exception {
		enroll(Collections.<File>emptyList());
		// Enabled false turns reporting off, so the Location command queued after it in the same
		// connect is refused.
		NSDictionary disable = command("c1", "LocationReporting");
		((NSDictionary) disable.objectForKey("Command")).put("Enabled", false);
		server.queueCommand(MdmAgent.getUDID(), disable);
		server.queueCommand(MdmAgent.getUDID(), command("c2", "Location"));

		push(MdmAgent.getPushMagic(), null);

		assertFalse(MdmAgent.getLocationReportingEnabled());
		NSDictionary answer = answers().get("c2");
		assertEquals("Location reporting for this device has been disabled.", errorText(answer));
		assertNull(answer.objectForKey("Location"));
	}

	/** The device's newest GPS fix, as the location service reports it. */
	private void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamping the current time makes this fix newer than any held one, since MyLocation only
		// adopts a last known fix with a strictly later time.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void aLocationIsReportedAgainOnlyAfterASignificantMove() throws Exception {
		enroll(Collections.<File>emptyList());
		String udid = MdmAgent.getUDID();
		fix(48.8566, 2.3522);
		server.queueCommand(udid, command("c1", "Location"));
		push(MdmAgent.getPushMagic(), null);
		// A move of 0.0001 degrees of latitude is about 11 m, under the 100 m
		// SIGNIFICANT_DISTANCE, so c2 is refused as unchanged.
		fix(48.8567, 2.3522);
		server.queueCommand(udid, command("c2", "Location"));
		push(MdmAgent.getPushMagic(), null);
		// 0.01 degrees north of the first fix is about 1.1 km, well over 100 m, so c3 reports a
		// significant change.
		fix(48.8666, 2.3522);
		server.queueCommand(udid, command("c3", "Location"));
		push(MdmAgent.getPushMagic(), null);

		Map<String, NSDictionary> answers = answers();
		assertEquals("Acknowledged", get(answers.get("c1"), "Status"));
		assertEquals("Location has not changed since last report.", errorText(answers.get("c2")));
		NSDictionary moved = (NSDictionary) answers.get("c3").objectForKey("Location");
		assertEquals("true", get(moved, "SignificantChange"));
		// PreviousLocation still holds the c1 fix, which shows the refused c2 fix never became the
		// reported one.
		assertEquals("48.8566", get((NSDictionary) answers.get("c3").objectForKey("PreviousLocation"), "Latitude"));
	}

	@Test
	public void applicationCommandsPostTheirNotices() throws Exception {
		enroll(Collections.<File>emptyList());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.maps";
		// Only com.example.maps is installed, so removing it can offer an uninstall while
		// com.example.notes stays a pending install.
		shadowOf(host.app.getPackageManager()).installPackage(installed);
		String udid = MdmAgent.getUDID();
		NSDictionary install = command("c1", "InstallApplication");
		((NSDictionary) install.objectForKey("Command")).put("ManifestURL", "com.example.notes");
		NSDictionary remove = command("c2", "RemoveApplication");
		((NSDictionary) remove.objectForKey("Command")).put("Identifier", "com.example.maps");
		server.queueCommand(udid, install);
		server.queueCommand(udid, remove);

		push(MdmAgent.getPushMagic(), null);

		NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notices are looked up by a tag of install: or remove: followed by the package name, with
		// id 1.
		Notification installNotice = shadowOf(notificationManager).getNotification("install:com.example.notes", 1);
		assertEquals("market://details?id=com.example.notes", shadowOf(installNotice.contentIntent).getSavedIntent().getDataString());
		Notification removeNotice = shadowOf(notificationManager).getNotification("remove:com.example.maps", 1);
		Intent uninstall = shadowOf(removeNotice.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.maps", uninstall.getDataString());

		NSDictionary gone = command("c3", "RemoveApplication");
		((NSDictionary) gone.objectForKey("Command")).put("Identifier", "com.example.notes");
		server.queueCommand(udid, gone);
		push(MdmAgent.getPushMagic(), null);
		// Removing the application that was never installed cancels its pending install notice.
		assertNull(shadowOf(notificationManager).getNotification("install:com.example.notes", 1));
	}
}
