/*
 * Handles the agent's queued intents on a worker thread by taking the action suffix after a fixed
 * prefix and sending it to one handler. While a handler runs, a partial wake lock is held and
 * DeviceManager's in-progress count is raised. Each HTTP call goes through transact, which raises
 * that count again around the exchange. Enrollment goes from otaBootstrap to requestProfile, with
 * scepGetCACert running later and possibly calling requestProfile again. Check-in sends
 * Authenticate and then TokenUpdate. Connect then loops, sending the answer to each command back
 * to the server until it replies with nothing.
 */
package com.brarilin.www.mdmagent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.android.gcm.GCMRegistrar;
import com.brarilin.www.mdm.command.AuthenticateMessage;
import com.brarilin.www.mdm.command.ConfigurationProfileRequest;
import com.brarilin.www.mdm.command.DataRoamingRequest;
import com.brarilin.www.mdm.command.DeviceInformationRequest;
import com.brarilin.www.mdm.command.DeviceLockRequest;
import com.brarilin.www.mdm.command.EraseDeviceRequest;
import com.brarilin.www.mdm.command.InstallApplicationRequest;
import com.brarilin.www.mdm.command.InstallProfileRequest;
import com.brarilin.www.mdm.command.InstallProvisioningProfileRequest;
import com.brarilin.www.mdm.command.InstalledApplicationListRequest;
import com.brarilin.www.mdm.command.LocationReportingRequest;
import com.brarilin.www.mdm.command.LocationRequest;
import com.brarilin.www.mdm.command.ManageApplicationListRequest;
import com.brarilin.www.mdm.command.Message;
import com.brarilin.www.mdm.command.ProfileListRequest;
import com.brarilin.www.mdm.command.ProvisioningProfileListRequest;
import com.brarilin.www.mdm.command.RebootRequest;
import com.brarilin.www.mdm.command.RemoveApplicationRequest;
import com.brarilin.www.mdm.command.RemoveProfileRequest;
import com.brarilin.www.mdm.command.RemoveProvisioningProfileRequest;
import com.brarilin.www.mdm.command.Request;
import com.brarilin.www.mdm.command.RestartWiFiRequest;
import com.brarilin.www.mdm.command.RestrictionsRequest;
import com.brarilin.www.mdm.command.SecurityInfoRequest;
import com.brarilin.www.mdm.command.SettingsRequest;
import com.brarilin.www.mdm.command.TokenUpdateMessage;
import com.brarilin.www.mdm.command.VoiceRoamingRequest;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.ProfileServiceProfile;
import com.brarilin.www.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * Runs the agent's exchanges with its servers off the main thread, one intent at a time, under a
 * wake lock: enrollment (OtaBootstrap, ScepGetCACert), check-in (Authenticate, TokenUpdate), the
 * server's messages (Message) and the command loop (Connect). The intents carry their action and
 * extras only.
 */
public class MdmIntentService extends IntentService {
	private static final String TAG = "MdmIntentService";

	private static final String ACTION_PREFIX = "com.brarilin.www.mdm.";
	public static final String SCEP_CERT_INSTALLED_INTENT = "com.brarilin.www.mdmagent.SCEP_CERT_INSTALLED_INTENT";
	private static final String PLIST = "application/x-plist";
	/**
	 * 10 * 60 * 1000 = 600000 ms. Because the wake lock is acquired with this timeout, it is let
	 * go after ten minutes even if a handler is still running.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Static, so a single helper and its last reported fix stay alive across service instances for
	 * as long as the process does; locationHelper creates it on first use.
	 */
	private static MyLocation mLocationHelper = null;

	public MdmIntentService() {
		super(TAG);
	}

	/**
	 * Sets this class as the explicit target, so whatever action the caller gave arrives here and
	 * waits in the IntentService queue behind earlier intents.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		intent.setClass(context, MdmIntentService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Returns before the wake lock and the counter are taken, so the finally block never has
		// anything unpaired to release.
		if (action == null || !action.startsWith(ACTION_PREFIX)) {
			Log.w(TAG, "onHandleIntent(): unknown action " + action);
			return;
		}
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MdmAgent:" + TAG);
		wakeLock.acquire(WAKE_LOCK_TIMEOUT);
		Context context = getApplicationContext();
		// Both inits run on every intent before dispatch, because every handler below calls into
		// MdmAgent or DeviceManager.
		MdmAgent.init(context);
		DeviceManager.init(context);
		Log.d(TAG, "onHandleIntent(): " + action);
		// The loading dialogs stay up for the whole exchange; a failure ends them with its alert
		// before the count drops back to 0.
		DeviceManager.incrementNumberOfRequestsInProgress();
		try {
			// The prefix was checked above, so substring cannot fail; an exact match is needed, so
			// "ConnectX" ends in the unknown-action branch.
			String name = action.substring(ACTION_PREFIX.length());
			if (name.equals("OtaBootstrap")) {
				otaBootstrap();
			} else if (name.equals("ScepGetCACert")) {
				scepGetCACert(intent);
			} else if (name.equals("Authenticate")) {
				authenticate();
			} else if (name.equals("TokenUpdate")) {
				// Without MDM preferences the token update is skipped without an error, so no
				// alert appears and no reset happens.
				if (MdmAgent.areMdmPreferencesSet()) {
					sendTokenUpdate(intent.getStringExtra("push_magic"));
				}
			} else if (name.equals("Message")) {
				String message = intent.getStringExtra("message");
				if (message != null) {
					MdmAgent.notifyMessage(message, true);
				}
			} else if (name.equals("Connect")) {
				connect(intent);
			} else {
				Log.w(TAG, "onHandleIntent(): unknown action " + action);
			}
		} catch (Exception e) {
			Log.e(TAG, action + " failed", e);
			// A failed enrollment step ends the enrollment with an alert, unless the step has
			// ended it already; a failed connection or token update waits for the next one.
			if (!action.equals(ACTION_PREFIX + "Connect") && !action.equals(ACTION_PREFIX + "TokenUpdate")
					&& MdmAgent.State.loggingIn()) {
				// Exceptions such as NullPointerException can have a null message, so e.toString()
				// is used then to keep the alert from being empty.
				MdmAgent.State.reset("Enrollment failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		} finally {
			// Runs even when the handler throws, which keeps the increment above balanced; the
			// wake lock is let go last.
			DeviceManager.decrementNumberOfRequestsInProgress();
			wakeLock.release();
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1 and closes the stream even if a read fails.
	 * An empty body gives a zero-length array, which connect treats as the end.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return body.toByteArray();
	}

	/**
	 * One HTTP exchange, counted by DeviceManager. Returns the response body; a status other
	 * than 200 throws.
	 */
	private static byte[] transact(String url, String method, byte[] body) throws IOException {
		// This sits inside the count that onHandleIntent holds, so during an exchange the count is
		// one higher than before and drops back afterwards.
		DeviceManager.incrementNumberOfRequestsInProgress();
		HttpURLConnection connection = null;
		try {
			// A content type is sent only with a body: a GET with a null body sends no plist type.
			connection = MdmAgent.urlConnection(url, method, body != null ? PLIST : null, body, null, true);
			if (connection == null) {
				throw new IOException("Invalid URL: " + url);
			}
			int responseCode = connection.getResponseCode();
			Log.d(TAG, method + " " + url + " >>> " + responseCode);
			// Any status other than 200 throws, 204 included, so callers only ever see an empty
			// reply as a 200 with zero bytes.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("The server returned an error: " + responseCode + " " + connection.getResponseMessage());
			}
			return readAll(connection.getInputStream());
		} finally {
			// Disconnects even when the status check threw, so a failed exchange leaves no
			// connection open.
			if (connection != null) {
				connection.disconnect();
			}
			DeviceManager.decrementNumberOfRequestsInProgress();
		}
	}

	private static byte[] bytes(NSDictionary dictionary) {
		return dictionary.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
	}

	/*
	 * Enrollment
	 */

	/** Fetches the profile service named by the bootstrap URL and answers it. */
	private void otaBootstrap() throws Exception {
		// Outside the logging-in state the method returns without throwing, so no enrollment reset
		// is triggered.
		if (!MdmAgent.State.loggingIn()) {
			Log.w(TAG, "otaBootstrap(): not logging in");
			return;
		}
		String bootstrapURL = MdmAgent.getOtaBootstrapURL();
		String url = bootstrapURL + (bootstrapURL.indexOf('?') >= 0 ? "&" : "?")
				+ "challenge=" + URLEncoder.encode(MdmAgent.getChallenge(), "UTF-8");
		NSObject reply = PropertyListParser.parse(transact(url, "GET", null));
		// A reply that is not a dictionary makes this cast throw; onHandleIntent catches that and
		// ends the enrollment with an alert.
		ProfileServiceProfile profileService = new ProfileServiceProfile((NSDictionary) reply);
		if (!ProfileServiceProfile.PAYLOAD_TYPE.equals(profileService.PayloadType) || !profileService.isValid()) {
			throw new IOException("the server did not send a valid profile service");
		}
		// Stored before requestProfile, which reads the URL back through getProfileServiceURL
		// instead of taking it as a parameter.
		MdmAgent.setProfileServiceURL(profileService.URL);
		requestProfile(profileService.getResponse(this).toXMLPropertyList());
	}

	/**
	 * Sends a request to the profile service. The profile it answers is kept as ".new" and the
	 * user is asked to install it; the same request follows once that profile is installed.
	 */
	private void requestProfile(String request) throws IOException {
		byte[] reply = transact(MdmAgent.getProfileServiceURL(), "POST", request.getBytes(StandardCharsets.UTF_8));
		ConfigurationProfileRequest profileRequest = new ConfigurationProfileRequest(new String(reply, StandardCharsets.UTF_8));
		if (profileRequest.profile == null) {
			throw new IOException("the profile service sent an invalid profile");
		}
		profileRequest.install(this, request);
	}

	/**
	 * Gets a certificate for the device from the SCEP server, keeps it with its key, installs the
	 * rest of the profile and asks the profile service for the next one.
	 */
	private void scepGetCACert(Intent intent) throws Exception {
		String caName = intent.getStringExtra("scep_ca_name");
		String scepURL = intent.getStringExtra("scep_url");
		String subject = intent.getStringExtra("scep_subject");
		// May be null; then only the certificates are stored and no profile is installed.
		File file = (File) intent.getSerializableExtra("configurationProfileFile");

		MdmScepClient.init(this);
		X509Certificate caCertificate = MdmScepClient.scepGetCACert(scepURL, caName);
		if (caCertificate == null) {
			throw new IOException("the SCEP server sent no CA certificate");
		}
		// Needs the CA certificate fetched just above, so the two SCEP calls must stay in this
		// order.
		X509Certificate certificate = MdmScepClient.scepCertReq(this, scepURL, subject, intent.getStringExtra("scep_challenge"), caCertificate);
		if (certificate == null) {
			throw new IOException("the SCEP server refused the certificate request");
		}
		// The private key is taken from MdmScepClient.mKeyPair, static state shared with the SCEP
		// calls above.
		MdmAgent.addClientIdentity(this, certificate, MdmScepClient.mKeyPair.getPrivate(), subject);
		MdmAgent.addTrustCertificate(this, caCertificate, caName);

		ConfigurationProfile profile = (file != null) ? ConfigurationProfile.load(file) : null;
		if (profile != null) {
			// Installs, then saves, then deletes the ".new" copy; if install or save throws, the
			// ".new" file is left in place.
			profile.install(this, false, null);
			profile.save(this);
			profile.deleteNew(this);
		}
		Intent installedIntent = new Intent(SCEP_CERT_INSTALLED_INTENT);
		// The caller's notification id is passed back, or 0 when the intent had none.
		installedIntent.putExtra("notificationId", intent.getIntExtra("notificationId", 0));
		MdmAgent.sendBroadcast(installedIntent);
		MdmAgent.sendBroadcast(new Intent(DeviceManager.UPDATE_INTENT));

		// Optional: without this extra, the enrollment step ends with the broadcasts above.
		String followup = intent.getStringExtra("profile_service_request_string");
		if (followup != null) {
			requestProfile(followup);
		}
	}

	/*
	 * Check-in
	 */

	private void checkIn(Message message) throws IOException {
		// The reply body is thrown away; only a 200 status counts, and anything else throws out of
		// the caller.
		transact(MdmAgent.getMdmCheckInURL(), "PUT", bytes(message.dictionary));
	}

	/** Authenticate, then the push token; the device is then enrolled. */
	private void authenticate() throws IOException {
		if (!MdmAgent.areMdmPreferencesSet()) {
			Log.w(TAG, "authenticate(): no MDM settings");
			return;
		}
		// Authenticate must reach the server before TokenUpdate. If either throws, LOGGED_IN is
		// never set and onHandleIntent resets a login that is still in progress.
		checkIn(new AuthenticateMessage(MdmAgent.getMdmTopic(), MdmAgent.getUDID()));
		sendTokenUpdate(MdmAgent.getPushMagic());
		// On a repeat check-in the device is already logged in, so the state is not set again; the
		// update broadcast goes out either way.
		if (!MdmAgent.State.loggedIn()) {
			MdmAgent.State.set(MdmAgent.State.LOGGED_IN, null);
		}
		MdmAgent.sendBroadcast(new Intent(DeviceManager.UPDATE_INTENT));
	}

	/** Tells the server the GCM registration id and the push magic it pushes to. */
	private void sendTokenUpdate(String pushMagic) throws IOException {
		String token = GCMRegistrar.getRegistrationId(this);
		checkIn(new TokenUpdateMessage(MdmAgent.getMdmTopic(), MdmAgent.getUDID(),
				pushMagic != null ? pushMagic : MdmAgent.getPushMagic(), token, new byte[0]));
		// Reached only after the check-in returned 200, because checkIn throws on any other
		// status.
		MdmAgent.setTokenUpdateTime();
	}

	/*
	 * Commands
	 */

	/**
	 * Tells the server the device is idle, then runs each command it answers and sends back the
	 * command's answer, until the server has nothing more to send.
	 */
	private void connect(Intent intent) throws IOException {
		String message = intent.getStringExtra("message");
		// The message is shown before the enrollment and push-magic checks, so the user sees it
		// even when no commands are fetched.
		if (message != null) {
			MdmAgent.notifyMessage(message, true);
		}
		if (!MdmAgent.State.loggedIn()) {
			Log.w(TAG, "connect(): not enrolled");
			return;
		}
		// A push without a push_magic extra fails this check as well, and the method returns
		// without contacting the server.
		if (!MdmAgent.getPushMagic().equals(intent.getStringExtra("push_magic"))) {
			Log.w(TAG, "connect(): push magic does not match");
			return;
		}
		NSDictionary idle = new NSDictionary();
		// The idle status echoes the command_uuid from the push intent.
		idle.put("CommandUUID", intent.getStringExtra("command_uuid"));
		NSDictionary response = new Request(idle).getIdleResponseDictionary();
		// Stops only on a 200 reply with an empty body. A failed exchange throws out of the loop,
		// and onHandleIntent logs it without resetting, so the next push starts a fresh round. For
		// example: idle → command A, A's answer → empty, stop.
		while (true) {
			byte[] reply = transact(MdmAgent.getServerURL(), "PUT", bytes(response));
			if (reply.length == 0) {
				break;
			}
			// Each command's answer becomes the body of the next PUT, so commands run strictly one
			// after another.
			response = runCommand(reply);
		}
	}

	/** The command's answer; one that can't be built or answered gets CommandFormatError. */
	private NSDictionary runCommand(byte[] body) {
		// Declared outside the try so the format-error response can still carry the UUID when
		// parsing got that far; it stays null if the body is not a plist dictionary.
		String commandUUID = null;
		try {
			NSDictionary command = (NSDictionary) PropertyListParser.parse(body);
			NSObject uuid = command.objectForKey("CommandUUID");
			commandUUID = (uuid != null) ? uuid.toString() : null;
			NSDictionary response = answer(command);
			// A null answer falls through to the format-error response, just like an exception
			// does.
			if (response != null) {
				return response;
			}
		} catch (Exception e) {
			Log.e(TAG, "runCommand()", e);
		}
		return Request.getCommandFormatErrorResponseDictionary(commandUUID);
	}

	private NSDictionary answer(NSDictionary command) {
		NSDictionary commandDictionary = (NSDictionary) command.objectForKey("Command");
		NSObject type = (commandDictionary != null) ? commandDictionary.objectForKey("RequestType") : null;
		// A missing Command dictionary or RequestType becomes "", which matches no case and
		// reaches default.
		String requestType = (type != null) ? type.toString() : "";
		Log.i(TAG, "answer(): " + requestType);
		switch (requestType) {
		case DataRoamingRequest.REQUEST_TYPE:
			return new DataRoamingRequest(command).getResponse(this);
		case DeviceInformationRequest.REQUEST_TYPE:
			return new DeviceInformationRequest(command).getResponse(this);
		case DeviceLockRequest.REQUEST_TYPE:
			return new DeviceLockRequest(command).getResponse(this);
		case EraseDeviceRequest.REQUEST_TYPE:
			return new EraseDeviceRequest(command).getResponse(this);
		case InstallApplicationRequest.REQUEST_TYPE:
			return new InstallApplicationRequest(command).getResponse(this);
		case InstallProfileRequest.REQUEST_TYPE:
			return new InstallProfileRequest(command).getResponse(this);
		case InstallProvisioningProfileRequest.REQUEST_TYPE:
			return new InstallProvisioningProfileRequest(command).getResponse(this);
		case InstalledApplicationListRequest.REQUEST_TYPE:
			return new InstalledApplicationListRequest(command).getResponse(this);
		case LocationRequest.REQUEST_TYPE:
			// Location goes through location() instead of getResponse, so the reporting setting is
			// checked and the helper's last reported fix is updated.
			return location(new LocationRequest(command, locationHelper()));
		case LocationReportingRequest.REQUEST_TYPE:
			return new LocationReportingRequest(command).getResponse(this);
		case ManageApplicationListRequest.REQUEST_TYPE:
			return new ManageApplicationListRequest(command).getResponse(this);
		case ProfileListRequest.REQUEST_TYPE:
			return new ProfileListRequest(command).getResponse(this);
		case ProvisioningProfileListRequest.REQUEST_TYPE:
			return new ProvisioningProfileListRequest(command).getResponse(this);
		case RebootRequest.REQUEST_TYPE:
			return new RebootRequest(command).getResponse(this);
		case RemoveApplicationRequest.REQUEST_TYPE:
			return new RemoveApplicationRequest(command).getResponse(this);
		case RemoveProfileRequest.REQUEST_TYPE:
			return new RemoveProfileRequest(command).getResponse(this);
		case RemoveProvisioningProfileRequest.REQUEST_TYPE:
			return new RemoveProvisioningProfileRequest(command).getResponse(this);
		case RestartWiFiRequest.REQUEST_TYPE:
			return new RestartWiFiRequest(command).getResponse(this);
		case RestrictionsRequest.REQUEST_TYPE:
			return new RestrictionsRequest(command).getResponse(this);
		case SecurityInfoRequest.REQUEST_TYPE:
			return new SecurityInfoRequest(command).getResponse(this);
		case SettingsRequest.REQUEST_TYPE:
			return new SettingsRequest(command).getResponse(this);
		case VoiceRoamingRequest.REQUEST_TYPE:
			return new VoiceRoamingRequest(command).getResponse(this);
		default:
			// Request types not listed above are answered by the generic Request.
			return new Request(command).getResponse(this);
		}
	}

	/**
	 * Built from the application context, which outlives this service instance, and kept in the
	 * static field for later commands.
	 */
	private synchronized MyLocation locationHelper() {
		if (mLocationHelper == null) {
			mLocationHelper = new MyLocation(getApplicationContext());
		}
		return mLocationHelper;
	}

	/** Answers with the newest fix; a fix the server acknowledged becomes the last reported one. */
	private NSDictionary location(LocationRequest request) {
		// With reporting disabled, the disabled response is sent and no location is read.
		if (!MdmAgent.getLocationReportingEnabled()) {
			return request.getLocationReportingDisabledResponseDictionary();
		}
		MyLocation helper = locationHelper();
		Location location = helper.getLocation(null, true);
		NSDictionary response = request.getResponse(this, location, helper.mLastReportedLocation);
		NSObject status = response.objectForKey("Status");
		// Only a non-null fix whose response status is "Acknowledged" replaces
		// mLastReportedLocation. A null fix, or any other status such as "Error", keeps the
		// previous one.
		if (location != null && status != null && status.toString().equals("Acknowledged")) {
			helper.mLastReportedLocation = location;
		}
		return response;
	}
}
