/*
 * Tests enrollment end to end under Robolectric, against an in-process MdmServer, and exposes
 * enrollIntent, install and enroll for CommandsTest. Enrollment runs in two steps. The enroll
 * intent leads to a Device Identity profile notice, and installing that profile requests a
 * certificate by SCEP. A second notice then installs the MDM profile, and the agent checks in.
 * Other tests cover the link and dialog entry points, profile views and removal, token updates and
 * each way enrollment can fail.
 */
package com.brarilin.www.mdmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.google.android.gcm.GCMRegistrar;

import com.sun.net.httpserver.HttpServer;

import ext.org.bouncycastle.cert.jcajce.JcaCertStore;
import ext.org.bouncycastle.cms.CMSAbsentContent;
import ext.org.bouncycastle.cms.CMSSignedDataGenerator;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
	private MdmServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// The challenge given here is the one enrollIntent must carry for the server to accept
		// enrollment.
		server = new MdmServer(0, "secret", Collections.emptyList());
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static Intent enrollIntent(Host host, MdmServer server, String challenge) {
		// The extras give the bootstrap URL, the server root and the challenge, and MainActivity
		// starts enrollment from them.
		return new Intent("com.brarilin.www.mdmagent.ENROLL_ACTION")
				.setClass(host.app, MainActivity.class)
				.putExtra("bootstrap_url", server.url("/bootstrap"))
				.putExtra("server", server.url(""))
				.putExtra("challenge", challenge);
	}

	/** Installs the profile a notice offers, as the user does from the notice. */
	static void install(Host host, Notification notice) throws Exception {
		// Tapping the notice opens ConfigurationProfileActivity; the install takes the button and
		// then the dialog's positive answer.
		host.tap(notice);
		assertTrue(host.top() instanceof ConfigurationProfileActivity);
		host.click(R.id.install_profile_button);
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** The whole enrollment, as the user goes through it. */
	static void enroll(Host host, MdmServer server) throws Exception {
		host.start(enrollIntent(host, server, "secret"));
		// Two notices come in order, first the identity profile and then the MDM profile; loggedIn
		// holds only after both are installed.
		install(host, host.notification());
		install(host, host.notification());
		assertTrue(MdmAgent.State.loggedIn());
	}

	@Test
	public void enrollsThroughTheProfileServiceScepAndCheckIn() throws Exception {
		host.start(enrollIntent(host, server, "secret"));
		Notification identity = host.notification();
		assertEquals("Device Identity", identity.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		install(host, identity);
		String udid = MdmAgent.getUDID();
		X509Certificate issued = server.getIssuedCertificates().get(udid);
		// verify throws unless the server's CA key signed the issued certificate.
		issued.verify(server.getCaCertificate().getPublicKey());
		KeyStore clientStore = KeyStore.getInstance("PKCS12");
		// The PKCS12 client keystore is opened with the UDID as its password and holds the
		// certificate under the UDID alias.
		clientStore.load(new FileInputStream(host.app.getFileStreamPath("client.keystore")), udid.toCharArray());
		assertEquals(issued, clientStore.getCertificate(udid));

		install(host, host.notification());
		assertTrue(MdmAgent.State.loggedIn());
		List<NSDictionary> checkIns = server.getCheckinMessages();
		// Check-in sends Authenticate first, then TokenUpdate, which carries the GCM registration
		// id and the push magic.
		assertEquals("Authenticate", checkIns.get(0).objectForKey("MessageType").toString());
		assertEquals("TokenUpdate", checkIns.get(1).objectForKey("MessageType").toString());
		assertEquals(GCMRegistrar.getRegistrationId(host.app), server.getTokens().get(udid));
		assertEquals(MdmAgent.getPushMagic(), server.getPushMagics().get(udid));
		assertTrue(host.top() instanceof ConfigurationProfileListActivity);
		// Two installed profiles: the identity profile and the MDM profile.
		assertTrue(Host.texts(host.layout()).contains("Installed Configuration Profiles (2)"));
	}

	@Test
	public void enrollsFromALink() throws Exception {
		// Each URL is encoded with Uri.encode so that its own separators don't break the link's
		// query.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mdmagent://enroll?bootstrap_url="
				+ Uri.encode(server.url("/bootstrap")) + "&server=" + Uri.encode(server.url("")) + "&challenge=secret")));
		// The link lands on the profile list with the identity notice already posted.
		assertTrue(host.top() instanceof ConfigurationProfileListActivity);
		assertEquals("Device Identity", host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void enrollsFromTheEnrollDialog() throws Exception {
		host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
		host.clickAction("Enroll");
		EditText url = (EditText) Host.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
		// The field takes the enroll intent as an intent-scheme URI string, with the component
		// dropped and the package set.
		url.setText(enrollIntent(host, server, "secret").setComponent(null).setPackage(host.app.getPackageName()).toUri(Intent.URI_INTENT_SCHEME));
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Device Identity", host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void showsAProfileAndItsPayloadDetails() throws Exception {
		// Runs the full two-notice enrollment before browsing the profiles.
		enroll(host, server);
		host.clickRow("MDM Enrollment");
		assertTrue(host.top() instanceof ConfigurationProfileActivity);
		assertTrue(Host.texts(host.layout()).contains("Installed Configuration Profile"));
		host.clickRow("Removable");
		// Without debug mode, a properties row opens no dialog.
		assertTrue(host.dialogs().isEmpty());
		host.clickRow("Device Management");
		assertTrue(host.top() instanceof ConfigurationProfileDetailsActivity);
		List<String> texts = Host.texts(host.layout());
		assertTrue(texts.contains("Device Management Settings"));
		assertTrue(texts.contains(host.app.getString(R.string.ServerURL)));
		assertTrue(texts.contains(server.url("/server")));
		assertFalse(String.join("\n", texts).contains("Query device location"));
		host.clickRow("Name");
		assertTrue(host.dialogs().isEmpty());

		// In debug mode a properties row shows the payload's XML.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("debugMode", true).commit();
		// Turning debugMode on takes effect at the next row click, without restarting the
		// activity.
		host.clickRow("Name");
		// The payload XML shows the server URL as a plist string element.
		assertTrue(String.join("\n", Host.texts(host.dialogs().get(0).getWindow().getDecorView()))
				.contains("<string>" + server.url("/server") + "</string>"));
		host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// Back returns to ConfigurationProfileActivity, where the Removable row now opens the
		// Payload XML dialog too.
		host.top().onBackPressed();
		host.run();
		host.clickRow("Removable");
		assertEquals("Payload XML", shadowOf((AlertDialog) host.dialogs().get(0)).getTitle().toString());
	}

	@Test
	public void removesAProfileOnlyWithItsRemovalPassword() throws Exception {
		NSDictionary password = new NSDictionary();
		// A removal password payload inside a Configuration profile makes removal ask for the
		// RemovalPassword.
		password.put("PayloadType", "com.apple.profileRemovalPassword");
		password.put("PayloadIdentifier", "test.locked.password");
		password.put("PayloadUUID", "5C2A1A6E-1A0B-4C57-9C53-6E1F4D1F0A01");
		password.put("PayloadDisplayName", "Removal Password");
		password.put("RemovalPassword", "letmein");
		NSDictionary dictionary = new NSDictionary();
		dictionary.put("PayloadType", "Configuration");
		dictionary.put("PayloadIdentifier", "test.locked");
		dictionary.put("PayloadUUID", "5C2A1A6E-1A0B-4C57-9C53-6E1F4D1F0A02");
		dictionary.put("PayloadDisplayName", "Locked Profile");
		dictionary.put("PayloadContent", new NSArray(password));
		// init runs before the profile is built and installed directly, without any enrollment.
		MdmAgent.init(host.app);
		ConfigurationProfile profile = new ConfigurationProfile(dictionary);
		profile.install(host.app);
		profile.save(host.app);

		host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
		// The main screen lists the installed profile, so its row is there without enrolling.
		host.clickRow("Locked Profile");
		host.click(R.id.remove_profile_button);
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// OK with an empty field gives the enter-password alert; the same prompt stays open for
		// the later tries.
		prompt.findViewById(R.id.ok).performClick();
		assertEquals("Please enter removal password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) prompt.findViewById(R.id.password_edit)).setText("guess");
		prompt.findViewById(R.id.ok).performClick();
		assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A wrong password leaves the profile installed.
		assertTrue(ConfigurationProfile.exists(host.app, profile));

		((EditText) prompt.findViewById(R.id.password_edit)).setText("letmein");
		prompt.findViewById(R.id.ok).performClick();
		// The right password removes the profile and returns to the list once pending work runs.
		host.run();
		assertFalse(ConfigurationProfile.exists(host.app, profile));
		assertTrue(host.top() instanceof ConfigurationProfileListActivity);
	}

	@Test
	public void removingTheMdmProfileReleasesTheAdminAndLogsOut() throws Exception {
		enroll(host, server);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(host.app, MdmDeviceAdminReceiver.class);
		// Enrollment leaves MdmDeviceAdminReceiver active as device admin.
		assertTrue(devicePolicyManager.isAdminActive(admin));
		host.clickRow("MDM Enrollment");
		host.click(R.id.remove_profile_button);
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Removing the MDM profile deactivates the admin, logs out, clears the MDM preferences and
		// shows Enroll again.
		assertFalse(devicePolicyManager.isAdminActive(admin));
		assertTrue(MdmAgent.State.loggedOut());
		assertFalse(MdmAgent.areMdmPreferencesSet());
		assertTrue(Host.texts(host.layout()).contains("Enroll"));
	}

	@Test
	public void sendsATokenUpdateOnALaterLaunchAndForANewRegistrationId() throws Exception {
		enroll(host, server);
		host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
		// Enrollment makes two check-ins, Authenticate and TokenUpdate; a launch within the
		// interval adds none.
		assertEquals("a launch right after check-in sends nothing", 2, server.getCheckinMessages().size());

		// Backdating tokenUpdateTime by exactly TOKEN_UPDATE_INTERVAL makes the interval elapsed,
		// so the next launch sends a third check-in.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putLong("tokenUpdateTime", System.currentTimeMillis() - MdmAgent.TOKEN_UPDATE_INTERVAL).commit();
		host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
		assertEquals(3, server.getCheckinMessages().size());

		// A new registration id from GCM sends a fourth check-in, which carries that id as the
		// token.
		host.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(host.app.getPackageName()).putExtra("registration_id", "APA91-new"));
		assertEquals(4, server.getCheckinMessages().size());
		assertEquals("APA91-new", server.getTokens().get(MdmAgent.getUDID()));
	}

	@Test
	public void aWrongChallengeEndsTheEnrollmentWithItsAlert() throws Exception {
		host.start(enrollIntent(host, server, "wrong"));
		assertTrue(MdmAgent.State.loggedOut());
		// A wrong challenge is refused with 403 at bootstrap, before any profile notice is posted.
		assertEquals("Enrollment failed: The server returned an error: 403 Forbidden",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed bootstrap posts no profile notices.
		assertTrue(host.notifications().isEmpty());
	}

	/** Enrolls to the identity profile's notice, and installs it with this SCEP setting changed. */
	private void installIdentityWith(String key, String value) throws Exception {
		host.start(enrollIntent(host, server, "secret"));
		// The identity profile waits as a .mobileconfig.new file until it is installed, so it is
		// edited in place before the notice is acted on.
		File pending = host.app.getFileStreamPath(MdmServer.IDENTITY_PROFILE_ID + ".mobileconfig.new");
		NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(pending);
		// The SCEP settings are the PayloadContent of the profile's first payload.
		NSDictionary scep = (NSDictionary) ((NSDictionary) ((NSArray) dictionary.objectForKey("PayloadContent")).objectAtIndex(0))
				.objectForKey("PayloadContent");
		scep.put(key, value);
		PropertyListParser.saveAsXML(dictionary, pending);
		install(host, host.notification());
	}

	@Test
	public void aRefusedScepRequestEndsTheEnrollmentWithItsAlert() throws Exception {
		installIdentityWith("Challenge", "forged");
		assertTrue(MdmAgent.State.loggedOut());
		// A forged challenge makes the SCEP server refuse, so no certificate is issued and the
		// agent is logged out.
		assertTrue(server.getIssuedCertificates().isEmpty());
		assertEquals("Enrollment failed: the SCEP server refused the certificate request",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anHttpErrorFromTheScepServerEndsTheEnrollmentWithOneAlertSayingSo() throws Exception {
		installIdentityWith("URL", server.url("/nowhere"));
		assertTrue(MdmAgent.State.loggedOut());
		List<String> alerts = new ArrayList<String>();
		// Collecting every broadcast alertMessage proves the 404 produced exactly one alert.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			if (sent.getStringExtra("alertMessage") != null) {
				alerts.add(sent.getStringExtra("alertMessage"));
			}
		}
		assertEquals(Arrays.asList("The SCEP server returned an error: 404 Not Found"), alerts);
	}

	@Test
	public void aScepServerAnsweringWithACertificateBundleGivesItsCaCertificate() throws Exception {
		// A signed-data CMS structure that holds only the CA certificate, with no signers and no
		// content.
		CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
		certsOnly.addCertificates(new JcaCertStore(Arrays.asList(server.getCaCertificate())));
		byte[] bundle = certsOnly.generate(new CMSAbsentContent(), false).getEncoded();
		// Binding to port 0 on loopback lets the system pick a free port, which is read back
		// through getAddress.
		HttpServer scep = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		scep.createContext("/scep", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/x-x509-ca-ra-cert");
			exchange.sendResponseHeaders(200, bundle.length);
			exchange.getResponseBody().write(bundle);
			exchange.close();
		});
		scep.start();
		try {
			// No enrollment runs here, so both init calls must come before scepGetCACert.
			MdmAgent.init(host.app);
			MdmScepClient.init(host.app);
			assertEquals(server.getCaCertificate(), MdmScepClient.scepGetCACert(
					"http://127.0.0.1:" + scep.getAddress().getPort() + "/scep", MdmServer.CA_NAME));
		} finally {
			// stop(0) in finally shuts the server down at once, even when the assertion fails.
			scep.stop(0);
		}
	}

	@Test
	public void anUnreachableServerEndsTheEnrollmentWithItsAlert() throws Exception {
		// Stopping the server first makes the bootstrap request fail to connect.
		server.stop();
		host.start(enrollIntent(host, server, "secret"));
		assertTrue(MdmAgent.State.loggedOut());
		// Only the prefix is checked, since the rest carries the text of the connection error.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Enrollment failed: "));
	}
}
