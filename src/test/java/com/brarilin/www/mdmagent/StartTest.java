/*
 * Robolectric tests that drive the agent through its activities, dialogs and notifications, and
 * check the profile classes directly on plist dictionaries built by hand. Each test gets its own
 * Host, and every context, activity and system service comes from its app. Tests that never launch
 * an activity call MdmAgent.init themselves before building profiles. The payload helper gives
 * every dictionary the four keys common to all payloads. Assertions read back what the screen
 * shows, what the shadowed system services hold, or the next activity started for a result.
 */
package com.brarilin.www.mdmagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.CredentialProfile;
import com.brarilin.www.mdm.profile.EmailProfile;
import com.brarilin.www.mdm.profile.ExchangeActiveSyncProfile;
import com.brarilin.www.mdm.profile.LdapProfile;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdm.profile.PasswordPolicyProfile;
import com.brarilin.www.mdm.profile.ScepProfile;
import com.brarilin.www.mdm.profile.WifiProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mdmserver.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit builds a new StartTest for each test method, so no Host, and none of its state,
	 * carries from one test to the next.
	 */
	private final Host host = new Host();

	private void launch() {
		// ACTION_MAIN with the LAUNCHER category is what the home screen sends, so the test starts
		// where a user tapping the app icon would.
		host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, MainActivity.class));
	}

	@Test
	public void theLauncherOpensTheProfilesScreen() {
		launch();
		// The launched MainActivity does not stay on top: the profile list is the activity the
		// user ends up in.
		assertTrue(host.top() instanceof ConfigurationProfileListActivity);
		// contains checks only that each label is shown somewhere in the layout, not its order.
		List<String> texts = Host.texts(host.layout());
		assertTrue(texts.contains("Profiles"));
		assertTrue(texts.contains("Enroll"));
		assertTrue(texts.contains("Installed Configuration Profiles"));
	}

	@Test
	public void theEnrollDialogRefusesAUriWithoutAChallenge() {
		launch();
		host.clickAction("Enroll");
		// The first EditText in the enroll dialog's view tree is taken to be the URL field.
		EditText url = (EditText) Host.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
		// An intent URI with the enroll action and bootstrap_url and server as string extras (the
		// S. prefix), but no challenge extra.
		url.setText("intent:#Intent;action=com.brarilin.www.mdmagent.ENROLL_ACTION;package=com.brarilin.www.mdmagent;"
				+ "S.bootstrap_url=http%3A%2F%2F127.0.0.1%2Fbootstrap;S.server=http%3A%2F%2F127.0.0.1;end");
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// assertEquals compares exactly, so the two trailing spaces of the message are part of
		// what is checked.
		assertEquals("Invalid Enrollment URL - please verify and try again  ",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused URL leaves the agent in the logged-out state.
		assertTrue(MdmAgent.State.loggedOut());
	}

	@Test
	public void aLinkWithoutEnrollmentSettingsGetsTheLoginError() {
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mdmagent://enroll")).setClass(host.app, MainActivity.class));
		assertEquals("Enrollment settings are missing - please use the enrollment link from your administrator.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(MdmAgent.State.loggedOut());
	}

	private static NSDictionary payload(String type, String identifier) {
		NSDictionary payload = new NSDictionary();
		payload.put("PayloadType", type);
		payload.put("PayloadIdentifier", identifier);
		// The UUID is derived from the identifier, so "mail" gets "mail-uuid" and no two payloads
		// built here share one.
		payload.put("PayloadUUID", identifier + "-uuid");
		payload.put("PayloadDisplayName", identifier);
		return payload;
	}

	@Test
	public void accountPayloadsAreShownOnlyInDebugMode() {
		NSDictionary email = payload("com.apple.mail.managed", "mail");
		email.put("EmailAddress", "jo@example.com");
		email.put("IncomingPassword", "secret");
		email.put("IncomingMailServerPortNumber", 993);
		NSDictionary ldap = payload("com.apple.ldap.account", "ldap");
		ldap.put("LDAPAccountHostName", "ldap.example.com");
		ldap.put("LDAPAccountUseSSL", true);
		NSDictionary search = new NSDictionary();
		search.put("LDAPSearchSettingSearchBase", "ou=people,dc=example,dc=com");
		ldap.put("LDAPSearchSettings", new NSArray(search));
		NSDictionary eas = payload("com.apple.eas.account", "eas");
		eas.put("Host", "mail.example.com");
		NSDictionary password = payload("com.apple.profileRemovalPassword", "password");
		NSDictionary profile = payload("Configuration", "accounts");
		profile.put("PayloadContent", new NSArray(email, ldap, eas, password));
		MdmAgent.init(host.app);

		// With debugMode unset, only one of the four payloads (mail, LDAP, EAS, removal password)
		// becomes a profile; the assertion checks the count, not which one.
		assertEquals(1, new ConfigurationProfile(profile).profiles.size());

		// commit writes synchronously, so the ConfigurationProfile built on the next line already
		// sees debugMode set.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("debugMode", true).commit();
		// A new ConfigurationProfile is built so the payloads are read again with the preference
		// on.
		List<com.brarilin.www.mdm.profile.Profile> payloads = new ConfigurationProfile(profile).profiles;
		// The profiles keep PayloadContent order: mail at 0, LDAP at 1, EAS at 2.
		EmailProfile emailProfile = (EmailProfile) payloads.get(0);
		assertEquals("jo@example.com", emailProfile.displayProperties.get(host.app.getString(R.string.EmailAddress)));
		// The integer port 993 is shown as the string "993", and the boolean UseSSL below as
		// "true".
		assertEquals("993", emailProfile.displayProperties.get(host.app.getString(R.string.IncomingMailServerPortNumber)));
		// The incoming password is checked against all displayed values, so it must not appear
		// under any label.
		assertFalse(emailProfile.displayProperties.containsValue("secret"));
		LdapProfile ldapProfile = (LdapProfile) payloads.get(1);
		assertEquals("true", ldapProfile.displayProperties.get(host.app.getString(R.string.LDAPAccountUseSSL)));
		// The search base comes from the first dictionary of the LDAPSearchSettings array yet is
		// shown among the LDAP payload's own properties.
		assertEquals("ou=people,dc=example,dc=com", ldapProfile.displayProperties.get(host.app.getString(R.string.LDAPSearchSettingSearchBase)));
		assertEquals("mail.example.com", ((ExchangeActiveSyncProfile) payloads.get(2)).displayProperties.get(host.app.getString(R.string.Host)));
	}

	@Test
	public void payloadDetailsShowTheValuesTheirKeysHold() {
		MdmAgent.init(host.app);
		String accessRights = host.app.getString(R.string.AccessRights);
		NSDictionary mdm = payload(MdmProfile.PAYLOAD_TYPE, "mdm");
		// An AccessRights of 0 is shown as "None" rather than as an empty list of rights.
		mdm.put("AccessRights", 0);
		assertEquals("None", new MdmProfile(mdm).displayProperties.get(accessRights));
		mdm.put("AccessRights", MdmProfile.QUERY_LOCATION);
		// trim allows for whitespace around the one right that is set.
		assertEquals("Query device location", new MdmProfile(mdm).displayProperties.get(accessRights).trim());

		NSDictionary scep = payload(ScepProfile.PAYLOAD_TYPE, "scep");
		// SCEP settings live in a nested PayloadContent dictionary, not on the payload itself.
		NSDictionary content = new NSDictionary();
		content.put("KeyUsage", 1);
		scep.put("PayloadContent", content);
		assertEquals("1", new ScepProfile(scep).displayProperties.get(host.app.getString(R.string.KeyUsage)));

		NSDictionary credential = payload(CredentialProfile.PAYLOAD_TYPE, "credential");
		credential.put("Password", "p12secret");
		// Unlike the mail password, a credential's Password is shown as given.
		assertEquals("p12secret", new CredentialProfile(credential).displayProperties.get(host.app.getString(R.string.Password)));
	}

	@Test
	public void aCredentialCertificateGoesToTheSystemInstallerAsACertificate() throws Exception {
		launch();
		// The MdmServer is built only to obtain a CA certificate's encoded bytes to install.
		byte[] certificate = new MdmServer(0, "secret", Collections.<File>emptyList()).getCaCertificate().getEncoded();
		NSDictionary credential = payload(CredentialProfile.PAYLOAD_TYPE, "credential");
		credential.put("PayloadCertificateFileName", "office.cer");
		credential.put("PayloadContent", new NSData(certificate));
		// install gets the top activity, because the certificate goes to another activity started
		// for a result.
		assertTrue(new CredentialProfile(credential).install(host.top()));
		// The bytes reach that activity unchanged, under the CERT extra.
		assertArrayEquals(certificate, shadowOf(host.top()).getNextStartedActivityForResult().intent.getByteArrayExtra("CERT"));
	}

	@Test
	public void installedPasscodePoliciesApplyTheLongestHistory() {
		MdmAgent.init(host.app);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(host.app, MdmDeviceAdminReceiver.class);
		// Marks the app's admin receiver active in the shadow manager, so the password policies
		// can be applied through it.
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		for (int history : new int[] { 5, 20 }) {
			// Each pass uses its own payload and profile identifiers (policy5/passcode5, then
			// policy20/passcode20), so the two installs are two separate profiles.
			NSDictionary policy = payload(PasswordPolicyProfile.PAYLOAD_TYPE, "policy" + history);
			policy.put("pinHistory", history);
			NSDictionary profile = payload(ConfigurationProfile.PAYLOAD_TYPE, "passcode" + history);
			profile.put("PayloadContent", new NSArray(policy));
			assertTrue(new ConfigurationProfile(profile).install(host.app));
		}
		// After 5 and then 20 are installed, 20 is the length that is applied.
		assertEquals(20, devicePolicyManager.getPasswordHistoryLength(admin));
	}

	@Test
	public void thePayloadsBesideAnMdmOrScepPayloadAreInstalled() {
		MdmAgent.init(host.app);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(host.app, MdmDeviceAdminReceiver.class);
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		NSDictionary mdm = payload(MdmProfile.PAYLOAD_TYPE, "mdm");
		mdm.put("CheckInURL", "https://mdm.example.com/checkin");
		mdm.put("ServerURL", "https://mdm.example.com/server");
		mdm.put("Topic", "com.apple.mgmt.example");
		NSDictionary policy = payload(PasswordPolicyProfile.PAYLOAD_TYPE, "policy");
		policy.put("pinHistory", 5);
		NSDictionary profile = payload(ConfigurationProfile.PAYLOAD_TYPE, "managed");
		profile.put("PayloadContent", new NSArray(mdm, policy));
		// An MDM payload listed first does not stop the policy beside it from being applied.
		assertTrue(new ConfigurationProfile(profile).install(host.app));
		assertEquals(5, devicePolicyManager.getPasswordHistoryLength(admin));

		// A SCEP payload listed second: once its certificate is in, the rest is installed.
		NSDictionary scep = payload(ScepProfile.PAYLOAD_TYPE, "scep");
		NSDictionary content = new NSDictionary();
		content.put("URL", "https://mdm.example.com/scep");
		scep.put("PayloadContent", content);
		// A new history of 8, so its effect can be told apart from the 5 left by the first
		// profile.
		policy = payload(PasswordPolicyProfile.PAYLOAD_TYPE, "policy8");
		policy.put("pinHistory", 8);
		profile = payload(ConfigurationProfile.PAYLOAD_TYPE, "identity");
		profile.put("PayloadContent", new NSArray(policy, scep));
		assertTrue(new ConfigurationProfile(profile).install(host.app, false, null));
		// The change from 5 to 8 shows that the policy listed before the SCEP payload took effect.
		assertEquals(8, devicePolicyManager.getPasswordHistoryLength(admin));
	}

	@Test
	public void aSavedProfileKeepsEachPayloadInItsPlaceAndComesAgainAsAnUpdate() throws Exception {
		MdmAgent.init(host.app);
		// DeviceManager is initialised only in the two tests that install a Wi-Fi payload.
		DeviceManager.init(host.app);
		NSDictionary wifi = payload(WifiProfile.PAYLOAD_TYPE, "Office Wi-Fi");
		wifi.put("SSID_STR", "Office");
		wifi.put("EncryptionType", "WPA");
		wifi.put("Password", "wifisecret");
		NSDictionary dictionary = payload(ConfigurationProfile.PAYLOAD_TYPE, "Office");
		// The root certificate payload comes first and the Wi-Fi payload second, so the saved
		// order can be checked by index.
		dictionary.put("PayloadContent", new NSArray(payload("com.apple.security.root", "Office CA"), wifi));
		ConfigurationProfile profile = new ConfigurationProfile(dictionary);
		assertTrue(profile.install(host.app));
		profile.save(host.app);

		// load reads the stored dictionary back, and the check is done on that copy rather than on
		// the in-memory profile.
		NSObject[] saved = ((NSArray) ConfigurationProfile.load(host.app, profile).dictionary.objectForKey("PayloadContent")).getArray();
		assertEquals("Office CA", ((NSDictionary) saved[0]).objectForKey("PayloadIdentifier").toString());
		// Installing the Wi-Fi payload adds a _NetworkId key, and saving keeps it on the
		// dictionary at index 1.
		assertTrue(((NSDictionary) saved[1]).containsKey("_NetworkId"));
		launch();
		host.clickRow("Office");
		List<String> texts = Host.texts(host.layout());
		// subList stops before "Remove Profile", so the detail screen must list only the Wi-Fi
		// payload, under both Contains and Settings; the root certificate payload is not shown
		// there.
		assertEquals(Arrays.asList("Contains", "Office Wi-Fi", "Settings", "Office Wi-Fi"), texts.subList(texts.indexOf("Contains"), texts.indexOf("Remove Profile")));

		// The same profile offered again, as an InstallProfile command does, is an update.
		profile.saveNew(host.app);
		MdmAgent.promptUserToInstall(profile, R.string.notify_updated_config_profile_available, null);
		host.tap(host.notification());
		host.click(R.id.install_profile_button);
		// The dialog opened by the install button is titled as an update, because this profile is
		// already saved.
		assertEquals("Update Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void openAndTtlsWifiPayloadsInstallAsGiven() {
		MdmAgent.init(host.app);
		DeviceManager.init(host.app);
		NSDictionary open = payload(WifiProfile.PAYLOAD_TYPE, "Lobby");
		open.put("SSID_STR", "Lobby");
		open.put("EncryptionType", "None");
		assertTrue(new WifiProfile(open).install(host.app));
		NSDictionary ttls = payload(WifiProfile.PAYLOAD_TYPE, "Campus");
		ttls.put("SSID_STR", "Campus");
		ttls.put("EncryptionType", "WPA");
		NSDictionary eap = new NSDictionary();
		// 21 is the EAP-TTLS method number; no inner-authentication key is given, and the
		// assertion below expects MSCHAPV2 as phase 2.
		eap.put("AcceptEAPTypes", new NSArray(NSObject.fromJavaObject(21)));
		eap.put("UserName", "jo");
		ttls.put("EAPClientConfiguration", eap);
		assertTrue(new WifiProfile(ttls).install(host.app));

		List<WifiConfiguration> networks = ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		// The configured networks come back in install order, and the SSID is stored wrapped in
		// double quotes, as WifiConfiguration expects for a text SSID.
		assertEquals("\"Lobby\"", networks.get(0).SSID);
		// An EncryptionType of None gives an open network with key management NONE.
		assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, networks.get(1).enterpriseConfig.getPhase2Method());
	}
}
