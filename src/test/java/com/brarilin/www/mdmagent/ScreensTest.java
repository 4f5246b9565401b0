/*
 * Robolectric tests that drive the app's screens through a Host the way a user would: opening
 * screens from the menu, tapping rows, action bar buttons and dialog buttons. After each step they
 * assert what the screen shows, what was stored, or what was handed to another app. Helpers wrap
 * the repeated steps: opening a screen from the menu, reading the latest alert, taking the mail
 * chooser, checking a row's box, and finding a configured network.
 */
package com.brarilin.www.mdmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.brarilin.www.mdm.profile.ProvisioningProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets a new Host and its
	 * static resets.
	 */
	private final Host host = new Host();

	/** The app as the user starts it, then the options menu item with this id. */
	private Activity openFromMenu(int menuItem) {
		// MainActivity may forward to another screen; the menu item is clicked on whatever ends up
		// on top.
		host.start(new Intent(host.app, MainActivity.class));
		shadowOf(host.top()).clickMenuItem(menuItem);
		host.run();
		return host.top();
	}

	private static String latestAlert() {
		// Reads the newest alert of the whole test, not only one on the front screen; throws
		// NullPointerException if none was shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The chooser the app handed to a mail app. */
	private Intent sentMail() {
		// The chooser is the last intent sent outside the app; the mail itself is the intent it
		// wraps.
		Intent chooser = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void check(String rowText) {
		List<String> texts;
		// Clicks the first checkbox whose parent row contains the text anywhere. host.run is not
		// called, so the tests lay the screen out again before reading it.
		for (View row : Host.views(host.layout(), CheckBox.class)) {
			texts = Host.texts((View) row.getParent());
			if (texts.contains(rowText)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("No message " + rowText);
	}

	@Test
	public void theMessagesScreenShowsOpensAndMarksMessagesRead() throws Exception {
		MdmAgent.init(host.app);
		MdmAgent.notifyMessage("Your device will be updated tonight\nKeep it charged", true);
		MdmAgent.updateUser("The profile manager locked the device");
		File broken = host.app.getFileStreamPath("1.message");
		// A message file holding only this line; the assertion below expects the list screen to
		// remove it.
		Files.write(broken.toPath(), "unread\n".getBytes());
		// The menu hops through Profiles and System Info build a back stack before Messages is
		// opened.
		openFromMenu(R.id.profiles_menu);
		shadowOf(host.top()).clickMenuItem(R.id.systeminfo_menu);
		host.run();
		shadowOf(host.top()).clickMenuItem(R.id.messages_menu);
		host.run();
		assertTrue(host.top() instanceof MessageListActivity);
		List<String> texts = Host.texts(host.layout());
		// The notice and the update are counted under separate headers.
		assertTrue(texts.contains("Messages (1)"));
		assertTrue(texts.contains("Updates (1)"));

		assertFalse(broken.exists());

		// The row's first text is the whole two-line message, so the full string is needed to
		// match.
		host.clickRow("Your device will be updated tonight\nKeep it charged");
		assertTrue(latestAlert().endsWith("Your device will be updated tonight\nKeep it charged"));
		assertTrue(MdmMessage.loadAllMessages(host.app).get(0).read);
		// The recreated activity shows the managed dialog again from its saved state, and the new
		// alert still ends with the message.
		host.rotate();
		assertTrue(latestAlert().endsWith("Keep it charged"));

		// The launcher brings the Profiles screen forward, over a notice's Messages screen too.
		assertTrue(host.start(new Intent(host.app, MainActivity.class)) instanceof ConfigurationProfileListActivity);
		MdmAgent.notifyMessage("Please return the device by Friday", true);
		// Tapping the new notice opens Messages with that message already shown in a dialog over
		// it.
		host.tap(host.notification());
		assertTrue(host.top() instanceof MessageListActivity);
		assertEquals("Please return the device by Friday", shadowOf((AlertDialog) host.dialogs().get(0)).getMessage().toString());
		assertTrue(host.start(new Intent(host.app, MainActivity.class)) instanceof ConfigurationProfileListActivity);
	}

	@Test
	public void selectedMessagesAreEmailedAndDeleted() {
		MdmAgent.init(host.app);
		MdmAgent.notifyMessage("First", true);
		MdmAgent.notifyMessage("Second", true);
		openFromMenu(R.id.messages_menu);

		check("First");
		host.layout();
		assertTrue(Host.texts(host.layout()).contains("Delete (1)"));
		// The first press selects all and turns the label into Deselect All; the second press
		// clears the selection, and the header shows the total again.
		host.click(R.id.multi_select_all_button);
		assertTrue(Host.texts(host.layout()).contains("Deselect All"));
		host.click(R.id.multi_select_all_button);
		assertTrue(Host.texts(host.layout()).contains("Messages (2)"));

		check("Second");
		// With only Second checked, this button hands a mail chooser whose subject counts one
		// message.
		host.click(R.id.multi_mark_read_button);
		Intent mail = sentMail();
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("MDM: 1 message from "));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Second"));

		check("First");
		// With First checked, delete leaves only Second on disk.
		host.click(R.id.multi_delete_button);
		assertEquals(1, MdmMessage.loadAllMessages(host.app).size());
		assertEquals("Second", MdmMessage.loadAllMessages(host.app).get(0).message);
	}

	@Test
	public void refreshingWithoutEnrollmentCannotConnect() {
		openFromMenu(R.id.messages_menu);
		// No MdmAgent.init and no enrollment here, so reloading shows this alert.
		host.clickAction("Reload");
		assertEquals("Device is not enrolled.", latestAlert());
		assertTrue(shadowOf(host.app).getNextStartedService() == null);
	}

	@Test
	public void systemInfoShowsItsGroupsMailsTheReportAndTogglesAnApp() {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.example.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = "com.example.maps";
		maps.applicationInfo.nonLocalizedLabel = "Maps";
		maps.applicationInfo.publicSourceDir = "/data/app/com.example.maps-1/base.apk";
		shadowOf(host.app.getPackageManager()).installPackage(maps);
		// With ShadowStatFs's 4096-byte blocks, 1000000 and 500000 blocks come to 3.81GB and
		// 1.91GB in 2^30-byte units, and the external 2000000 and 300000 blocks to 7.63GB and
		// 1.14GB, the values asserted below.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 300000, 300000);
		assertTrue(openFromMenu(R.id.systeminfo_menu) instanceof SystemInfoActivity);
		List<String> texts = Host.texts(host.layout());
		assertTrue(texts.contains("System Information"));
		assertTrue(texts.contains("Phone Information"));
		assertTrue(texts.contains("Installed Applications (2)"));

		host.clickAction("Check In");
		// The Check In report mailed out names the installed app by its label.
		assertTrue(sentMail().getStringExtra(Intent.EXTRA_TEXT).contains("Maps"));
		host.clickRow("Storage Information");
		assertTrue(Host.texts(host.layout()).containsAll(Arrays.asList("3.81GB", "1.91GB", "7.63GB", "1.14GB")));

		host.clickRow("Installed Applications (2)");
		host.clickRow("Maps");
		// The positive button disables the package; the row then shows Disabled, and tapping it
		// again offers Enable.
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				host.app.getPackageManager().getApplicationEnabledSetting("com.example.maps"));
		// Joining with newlines makes "\nDisabled" match only a text after the first that starts
		// with Disabled.
		assertTrue(String.join("\n", Host.texts(host.layout())).contains("\nDisabled"));
		host.clickRow("Maps");
		assertEquals("Enable Maps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Storage Information and Installed Applications are tapped again before Add Email Account
		// is looked for.
		host.clickRow("Storage Information");
		host.clickRow("Installed Applications (2)");
		host.clickRow("Add Email Account");
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.account_email_edit)).setText("jo@example.com");
		((EditText) add.findViewById(R.id.account_password_edit)).setText("p@ss:w/rd");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		SharedPreferences mail = host.app.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
		Uri store = Uri.parse(mail.getString(mail.getString("accountUuids", null) + ".storeUri", null));
		assertEquals("imap.gmail.com", store.getHost());
		// getUserInfo decodes escapes, so the raw address and password come back even though their
		// '@', ':' and '/' must be escaped inside the stored URI.
		assertEquals("jo@example.com:p@ss:w/rd", store.getUserInfo());
	}

	@Test
	public void aProvisioningProfileOpensFromItsNoticeAndInstallsThenRemoves() throws Exception {
		MdmAgent.init(host.app);
		// This file name is the default shared preferences file, the one
		// getDefaultSharedPreferences reads.
		host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().putBoolean("debugMode", true).commit();
		NSDictionary dictionary = new NSDictionary();
		dictionary.put("Name", "Team Apps");
		dictionary.put("UUID", "0E8D3C6A-4F1B-4D1C-8E6A-2B1F3C4D5E6F");
		dictionary.put("ExpiryDate", new NSDate(new Date(4102444800000L)));
		ProvisioningProfile profile = new ProvisioningProfile(dictionary);
		// saveNew stores it as not yet installed, so existsNew is true until Install moves it.
		profile.saveNew(host.app);
		MdmAgent.notifyUser(profile, R.string.notify_new_provisioning_profile_available);

		host.tap(host.notification());
		assertTrue(host.top() instanceof ProvisioningProfileActivity);
		assertTrue(Host.texts(host.layout()).contains("Team Apps"));
		host.clickAction("Install");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ProvisioningProfile.exists(host.app, profile));
		assertFalse(ProvisioningProfile.existsNew(host.app, profile));

		host.start(new Intent(host.app, ProvisioningProfileActivity.class)
				.putExtra("configurationProfileFile", host.app.getFileStreamPath(profile.UUID + ".mobileprovision")));
		host.clickAction("Remove");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ProvisioningProfile.exists(host.app, profile));
		assertEquals("Removed provisioning profile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWifiScreenConnectsForgetsAndAddsNetworks() {
		WifiManager wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration office = new WifiConfiguration();
		// WifiConfiguration keeps SSIDs in double quotes; the screen's rows show them without
		// quotes, as "Office".
		office.SSID = "\"Office\"";
		int officeId = wifiManager.addNetwork(office);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		wifiManager.addNetwork(home);
		host.start(new Intent(host.app, MainActivity.class));
		host.start(new Intent(host.app, WifiAdminActivity.class));

		host.clickRow("Configured Networks");
		host.clickRow("Office");
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().findViewById(1)).contains("Network ID"));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The first item of the last enabled pair is the network id addNetwork returned.
		assertEquals(officeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

		host.clickRow("Office");
		// The neutral button forgets the network, so only Home stays listed.
		host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
		List<String> texts = Host.texts(host.layout());
		assertTrue(texts.contains("Home"));
		assertFalse(texts.contains("Office"));

		ScanResult cafe = new ScanResult();
		cafe.SSID = "Cafe";
		cafe.BSSID = "00:11:22:33:44:55";
		cafe.capabilities = "[WEP][ESS]";
		shadowOf(wifiManager).setScanResults(Arrays.asList(cafe));
		// The broadcast makes the screen read the new scan list before Available Networks is
		// opened.
		host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.clickRow("Available Networks");
		host.clickRow("Cafe");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Adding from a scan stores the SSID in quotes and copies the scan's BSSID.
		assertEquals("00:11:22:33:44:55", configured("\"Cafe\"").BSSID);

		host.clickRow("Add Wi-Fi Network");
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.wifi_ssid_edit)).setText("Guest");
		((Spinner) add.findViewById(R.id.wifi_security_spinner)).setSelection(2);
		((EditText) add.findViewById(R.id.wifi_password_edit)).setText("welcome1");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		WifiConfiguration guest = configured("\"Guest\"");
		// Security choice 2 produces a network using WPA_PSK key management.
		assertTrue(guest.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		host.clickRow("Add Wi-Fi Network");
		((EditText) add.findViewById(R.id.wifi_ssid_edit)).setText("Campus");
		// select lays the dialog out so the spinner tells its listener, which shows or hides
		// fields.
		select(add, R.id.wifi_security_spinner, 3);
		select(add, R.id.wifi_phase2_spinner, 1);
		assertEquals("the EAP fields stay for a phase 2 choice", View.VISIBLE, add.findViewById(R.id.wifi_identity_edit).getVisibility());
		((EditText) add.findViewById(R.id.wifi_identity_edit)).setText("jo");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue("a platform without EnterpriseField adds no network without its EAP settings",
				wifiManager.getConfiguredNetworks().stream().noneMatch(network -> "\"Campus\"".equals(network.SSID)));
	}

	private WifiConfiguration configured(String ssid) {
		// The SSID must include its quotes; AssertionError if no network has it.
		for (WifiConfiguration configuration : ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
			if (ssid.equals(configuration.SSID)) {
				return configuration;
			}
		}
		throw new AssertionError("No network " + ssid);
	}

	/** The user picks a spinner item in the dialog; the spinner tells its listener on layout. */
	private void select(android.app.Dialog dialog, int spinner, int position) {
		((Spinner) dialog.findViewById(spinner)).setSelection(position);
		View decor = dialog.getWindow().getDecorView();
		// Uses the same AT_MOST bounds screenshot gives dialogs, then runs whatever the listener
		// started.
		decor.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		host.run();
	}

	@Test
	public void theSettingsScreenWritesWhatTheAgentReads() {
		PreferenceActivity settings = (PreferenceActivity) openFromMenu(R.id.settings_menu);
		ListView list = settings.getListView();
		host.clickRow("Check-in Interval");
		// Item 1 of the list dialog gives a check-in period of 300.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run();
		assertEquals(300, MdmAgent.getAutoConnectPeriod());
		host.clickRow("Delete Old Messages");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run();
		// Item 1 here gives one day: 24 * 60 * 60 * 1000 = 86400000 ms.
		assertEquals(24 * 60 * 60 * 1000L, MdmAgent.mMaxMessageAge);
		host.clickRow("Debug Mode");
		assertTrue(MdmAgent.getDebugMode());
		host.clickRow("About");
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(host.app.getString(R.string.copyright)));
		// The preference list has four rows: the three settings and About.
		assertTrue(list.getCount() == 4);
	}

	@Test
	public void theDeviceAdminScreenEnablesAndDisablesTheAdmin() {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(host.app, MdmDeviceAdminReceiver.class);
		host.start(new Intent(host.app, DeviceAdminActivity.class));
		// Disable starts off while the admin is inactive.
		assertFalse(host.top().findViewById(R.id.disable).isEnabled());

		// Enable asks for the device admin; the host accepts at once and returns RESULT_OK to this
		// screen.
		host.click(R.id.enable);
		assertTrue(devicePolicyManager.isAdminActive(admin));
		assertFalse(host.top().findViewById(R.id.enable).isEnabled());

		// After disable the admin is no longer active and Enable is usable again.
		host.click(R.id.disable);
		assertFalse(devicePolicyManager.isAdminActive(admin));
		assertTrue(host.top().findViewById(R.id.enable).isEnabled());
	}
}
