package com.brarilin.www.mdmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import com.dd.plist.NSDictionary;
import com.google.android.gcm.GCMRegistrar;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
	private MdmServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = new MdmServer(0, "secret", Collections.emptyList());
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent enrollIntent(String challenge) {
		return new Intent("com.brarilin.www.mdmagent.ENROLL_ACTION")
				.setClass(host.app, MainActivity.class)
				.putExtra("bootstrap_url", server.url("/bootstrap"))
				.putExtra("server", server.url(""))
				.putExtra("challenge", challenge);
	}

	/** Installs the profile a notice offers, as the user does from the notice. */
	private void install(Notification notice) throws Exception {
		host.tap(notice);
		assertTrue(host.top() instanceof ConfigurationProfileActivity);
		host.click(R.id.install_profile_button);
		host.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void enrollsThroughTheProfileServiceScepAndCheckIn() throws Exception {
		host.start(enrollIntent("secret"));
		Notification identity = host.notification();
		assertEquals("Device Identity", identity.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		install(identity);
		String udid = MdmAgent.getUDID();
		X509Certificate issued = server.getIssuedCertificates().get(udid);
		issued.verify(server.getCaCertificate().getPublicKey());
		KeyStore clientStore = KeyStore.getInstance("PKCS12");
		clientStore.load(new FileInputStream(host.app.getFileStreamPath("client.keystore")), udid.toCharArray());
		assertEquals(issued, clientStore.getCertificate(udid));

		install(host.notification());
		assertTrue(MdmAgent.State.loggedIn());
		List<NSDictionary> checkIns = server.getCheckinMessages();
		assertEquals("Authenticate", checkIns.get(0).objectForKey("MessageType").toString());
		assertEquals("TokenUpdate", checkIns.get(1).objectForKey("MessageType").toString());
		assertEquals(GCMRegistrar.getRegistrationId(host.app), server.getTokens().get(udid));
		assertEquals(MdmAgent.getPushMagic(), server.getPushMagics().get(udid));
		assertTrue(host.top() instanceof ConfigurationProfileListActivity);
		assertTrue(Host.texts(host.layout()).contains("Installed Configuration Profiles (2)"));
	}
}
