/*
 * Stand-in for the MDM server that commands devices, which is not rebuilt here. It is plain Java
 * (no android.* classes) and serves, on 127.0.0.1 only, what the agent enrolls with and takes
 * commands from: the bootstrap URL, the profile service, a SCEP
 * responder (ScepCa), the check-in URL and the server URL. Commands to queue are plist files given
 * at start. Every message received and every answer is printed to stdout.
 *
 *   java -cp target/classes:<dependency class path> mdmserver.MdmServer <port> <challenge> [command.plist ...]
 */
package mdmserver;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MdmServer {
	public static final String PROFILE_CONTENT_TYPE = "application/x-apple-aspen-config";
	public static final String PLIST_CONTENT_TYPE = "application/x-plist";
	public static final String TOPIC = "com.apple.mgmt.standin";
	public static final String CA_NAME = "MdmServer Stand-in CA";
	public static final int ACCESS_RIGHTS = 8191;
	public static final String ORGANIZATION = "MdmServer stand-in";
	/** PayloadIdentifier of the Configuration profile holding the SCEP payload. */
	public static final String IDENTITY_PROFILE_ID = "mdmserver.identity";
	/** PayloadIdentifier of the Configuration profile holding the MDM payload. */
	public static final String ENROLLMENT_PROFILE_ID = "mdmserver.enrollment";
	/** Public String fields of DeviceInformation that the profile service asks for. */
	public static final String[] DEVICE_ATTRIBUTES = { "UDID", "DEVICE_NAME", "VERSION", "PRODUCT", "SERIAL" };

	private final SecureRandom random = new SecureRandom();
	private final PrintStream out = System.out;
	private final int requestedPort;
	private final String challenge;
	private final ScepCa ca;
	// Stable for this server's life, so the MDM payload's IdentityCertificateUUID names the SCEP payload
	private final String identityProfileUUID = UUID.randomUUID().toString().toUpperCase();
	private final String scepPayloadUUID = UUID.randomUUID().toString().toUpperCase();
	private final String enrollmentProfileUUID = UUID.randomUUID().toString().toUpperCase();
	private final String mdmPayloadUUID = UUID.randomUUID().toString().toUpperCase();

	private HttpServer http;
	private ExecutorService executor;
	private int port;

	// All state below is guarded by "this".
	private final List<NSDictionary> startQueue = new ArrayList<>();
	private final Set<String> profileChallenges = new HashSet<>();
	private final Map<String, String> scepChallenges = new HashMap<>();
	private final Map<String, X509Certificate> issued = new LinkedHashMap<>();
	private final Set<String> authenticated = new HashSet<>();
	private final Map<String, Deque<NSDictionary>> queues = new HashMap<>();
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private final Map<String, String> pushMagics = new LinkedHashMap<>();
	private final List<NSDictionary> checkinMessages = new ArrayList<>();
	private final List<NSDictionary> serverMessages = new ArrayList<>();

	/**
	 * @param port         port on 127.0.0.1; 0 picks a free one (see getPort() after start())
	 * @param challenge    the enrollment challenge the bootstrap URL must carry
	 * @param commandFiles plist files, each one command {CommandUUID, Command: {RequestType, ...}};
	 *                     every device gets its own copy of them when it first authenticates
	 */
	public MdmServer(int port, String challenge, List<File> commandFiles) throws Exception {
		if (challenge == null || challenge.isEmpty()) {
			throw new IllegalArgumentException("an enrollment challenge is required");
		}
		this.requestedPort = port;
		this.challenge = challenge;
		this.ca = new ScepCa(CA_NAME);
		if (commandFiles != null) {
			for (File file : commandFiles) {
				NSObject parsed = PropertyListParser.parse(file);
				if (!(parsed instanceof NSDictionary)) {
					throw new IllegalArgumentException(file + ": not a plist dictionary");
				}
				startQueue.add(checkedCommand((NSDictionary) parsed, file.toString()));
			}
		}
	}

	public synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		executor = Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "mdmserver");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		port = http.getAddress().getPort();
	}

	public void stop() {
		HttpServer running;
		ExecutorService threads;
		synchronized (this) {
			running = http;
			threads = executor;
			http = null;
			executor = null;
		}
		if (running != null) {
			running.stop(0);
			threads.shutdownNow();
		}
	}

	public synchronized int getPort() {
		return port;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/** The bootstrap URL with this server's challenge. */
	public String bootstrapUrl() {
		return url("/bootstrap?challenge=" + URLEncoder.encode(challenge, StandardCharsets.UTF_8));
	}

	public String getTopic() {
		return TOPIC;
	}

	/**
	 * Queues a command dictionary {CommandUUID, Command: {RequestType, ...}} (a CommandUUID is
	 * added when missing) for one device, or with udid null for every device: those that have
	 * authenticated and those that authenticate later. Each device gets its own copy.
	 */
	public synchronized void queueCommand(String udid, NSDictionary command) {
		// Queuing sends no push notification: a server speaking Apple's MDM protocol wakes the
		// device through APNs, while this one waits until the device next calls the server URL.
		NSDictionary checked = checkedCommand(command.clone(), "command");
		if (udid == null) {
			startQueue.add(checked);
			for (String device : authenticated) {
				queues.computeIfAbsent(device, d -> new ArrayDeque<>()).add(checked.clone());
			}
		} else {
			queues.computeIfAbsent(udid, d -> new ArrayDeque<>()).add(checked);
		}
	}

	/** The commands still to be sent to that device. */
	public synchronized List<NSDictionary> getPendingCommands(String udid) {
		Deque<NSDictionary> queue = queues.get(udid);
		return queue == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(queue));
	}

	/** Every check-in plist received (Authenticate, TokenUpdate, refused ones too), in order. */
	public synchronized List<NSDictionary> getCheckinMessages() {
		return Collections.unmodifiableList(new ArrayList<>(checkinMessages));
	}

	/** Every plist received at the server URL (statuses and command answers), in order. */
	public synchronized List<NSDictionary> getServerMessages() {
		return Collections.unmodifiableList(new ArrayList<>(serverMessages));
	}

	/** The certificate issued per UDID (the latest one when a device enrolled twice). */
	public synchronized Map<String, X509Certificate> getIssuedCertificates() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(issued));
	}

	public X509Certificate getCaCertificate() {
		return ca.getCertificate();
	}

	/** The TokenUpdate Token per UDID (base64 when the device sent it as data). */
	public synchronized Map<String, String> getTokens() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
	}

	public synchronized Map<String, String> getPushMagics() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(pushMagics));
	}

	public synchronized boolean isAuthenticated(String udid) {
		return authenticated.contains(udid);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP

	private static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		final String note;

		Reply(int status, String contentType, byte[] body, String note) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.note = note;
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), text);
		}

		static Reply plist(String contentType, NSObject plist, String note) {
			return new Reply(200, contentType, plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8), note);
		}

		static Reply empty(String note) {
			return new Reply(200, null, new byte[0], note);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		StringBuilder log = new StringBuilder();
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String uri = exchange.getRequestURI().toString();
		if (uri.length() > 160) {
			uri = uri.substring(0, 160) + "... (" + uri.length() + " characters)";
		}
		log.append(">>> ").append(method).append(' ').append(uri).append('\n');
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			switch (path) {
			case "/bootstrap":
				reply = "GET".equals(method) ? bootstrap(query) : notAllowed();
				break;
			case "/profile":
				reply = "POST".equals(method) ? profile(body, log) : notAllowed();
				break;
			case "/scep":
				reply = ("GET".equals(method) || "POST".equals(method)) ? scep(method, query, body, log) : notAllowed();
				break;
			case "/checkin":
				reply = "PUT".equals(method) ? checkin(body, log) : notAllowed();
				break;
			case "/server":
				reply = "PUT".equals(method) ? server(body, log) : notAllowed();
				break;
			default:
				reply = Reply.text(404, "Not found");
			}
		} catch (Exception e) {
			reply = Reply.text(500, "Internal error: " + e);
			e.printStackTrace(out);
		}
		log.append("<<< ").append(reply.status);
		if (reply.contentType != null) {
			log.append(' ').append(reply.contentType);
		}
		log.append(" (").append(reply.body.length).append(" bytes)");
		if (reply.note != null) {
			log.append(": ").append(reply.note);
		}
		synchronized (out) {
			out.println(log.toString().trim());
			out.println();
			out.flush();
		}
		try {
			if (reply.contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			}
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				exchange.getResponseBody().write(reply.body);
			}
		} finally {
			exchange.close();
		}
	}

	private static Reply notAllowed() {
		return Reply.text(405, "Method not allowed");
	}

	// 1. Bootstrap: the Profile Service profile
	private Reply bootstrap(Map<String, String> query) {
		String given = query.get("challenge");
		if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
				challenge.getBytes(StandardCharsets.UTF_8))) {
			return Reply.text(403, "Forbidden: missing or wrong enrollment challenge");
		}
		String token = newToken();
		synchronized (this) {
			profileChallenges.add(token);
		}
		NSDictionary content = new NSDictionary();
		content.put("URL", url("/profile"));
		content.put("Challenge", token);
		content.put("DeviceAttributes", new NSArray(stringObjects(DEVICE_ATTRIBUTES)));
		NSDictionary profile = payload("Profile Service", "mdmserver.profile-service",
				UUID.randomUUID().toString().toUpperCase(), "Stand-in MDM Enrollment",
				"Enrolls this device with the stand-in MDM server.");
		profile.put("PayloadContent", content);
		return Reply.plist(PROFILE_CONTENT_TYPE, profile, "Profile Service, profile challenge " + token
				+ "\n" + profile.toXMLPropertyList());
	}

	// 2. Profile service: the SCEP profile, then (once a certificate is issued) the MDM profile
	private Reply profile(byte[] body, StringBuilder log) {
		// The body is read as a bare plist, whereas iOS devices send the profile service a
		// CMS-signed one.
		NSDictionary request = parseDictionary(body, log);
		if (request == null) {
			return Reply.text(403, "Forbidden: the body is not a plist dictionary");
		}
		String udid = string(request, "UDID");
		String token = string(request, "CHALLENGE");
		note(log, "UDID " + udid);
		NSDictionary profile;
		String kind;
		synchronized (this) {
			if (token == null || !profileChallenges.contains(token)) {
				return Reply.text(403, "Forbidden: unknown profile service CHALLENGE");
			}
			if (udid == null || udid.isEmpty()) {
				return Reply.text(403, "Forbidden: no UDID");
			}
			if (!issued.containsKey(udid)) {
				String scepChallenge = scepChallenges.computeIfAbsent(udid, u -> newToken());
				profile = identityProfile(udid, scepChallenge);
				kind = "Configuration with the SCEP payload, SCEP challenge " + scepChallenge;
			} else {
				profile = enrollmentProfile();
				kind = "Configuration with the MDM payload";
			}
		}
		return Reply.plist(PROFILE_CONTENT_TYPE, profile, kind + "\n" + profile.toXMLPropertyList());
	}

	private NSDictionary identityProfile(String udid, String scepChallenge) {
		NSDictionary content = new NSDictionary();
		content.put("URL", url("/scep"));
		content.put("Name", ca.getName());
		NSArray cn = new NSArray(NSObject.fromJavaObject("CN"), NSObject.fromJavaObject(udid));
		content.put("Subject", new NSArray(new NSArray(cn)));
		content.put("Challenge", scepChallenge);
		content.put("Keysize", 2048);
		content.put("KeyType", "RSA");
		content.put("GetCACaps", new NSArray(stringObjects(ScepCa.CAPS)));
		NSDictionary scep = payload("com.apple.security.scep", IDENTITY_PROFILE_ID + ".scep", scepPayloadUUID,
				"Device Identity Certificate", "Requests the device's identity certificate by SCEP.");
		scep.put("PayloadContent", content);
		return configuration(IDENTITY_PROFILE_ID, identityProfileUUID, "Device Identity",
				"The device's identity certificate for the stand-in MDM server.", scep);
	}

	private NSDictionary enrollmentProfile() {
		NSDictionary mdm = payload("com.apple.mdm", ENROLLMENT_PROFILE_ID + ".mdm", mdmPayloadUUID,
				"Device Management", "Lets the stand-in MDM server manage this device.");
		mdm.put("CheckInURL", url("/checkin"));
		mdm.put("ServerURL", url("/server"));
		mdm.put("Topic", TOPIC);
		mdm.put("AccessRights", ACCESS_RIGHTS);
		mdm.put("IdentityCertificateUUID", scepPayloadUUID);
		mdm.put("SignMessage", false);
		mdm.put("CheckOutWhenRemoved", false);
		return configuration(ENROLLMENT_PROFILE_ID, enrollmentProfileUUID, "MDM Enrollment",
				"Enrolls this device with the stand-in MDM server.", mdm);
	}

	private static NSDictionary configuration(String identifier, String uuid, String name, String description,
			NSDictionary child) {
		NSDictionary profile = payload("Configuration", identifier, uuid, name, description);
		profile.put("PayloadRemovalDisallowed", false);
		profile.put("HasRemovalPasscode", false);
		profile.put("IsEncrypted", false);
		profile.put("IsManaged", true);
		profile.put("PayloadContent", new NSArray(child));
		return profile;
	}

	private static NSDictionary payload(String type, String identifier, String uuid, String name, String description) {
		NSDictionary dict = new NSDictionary();
		dict.put("PayloadType", type);
		dict.put("PayloadIdentifier", identifier);
		dict.put("PayloadUUID", uuid);
		dict.put("PayloadVersion", 1);
		dict.put("PayloadDisplayName", name);
		dict.put("PayloadDescription", description);
		dict.put("PayloadOrganization", ORGANIZATION);
		return dict;
	}

	// 3. SCEP
	private Reply scep(String method, Map<String, String> query, byte[] body, StringBuilder log) throws Exception {
		String operation = query.get("operation");
		if ("GetCACert".equals(operation)) {
			return new Reply(200, "application/x-x509-ca-cert", ca.getCertificate().getEncoded(),
					"CA certificate " + ca.getCertificate().getSubjectX500Principal().getName());
		}
		if ("GetCACaps".equals(operation)) {
			return new Reply(200, "text/plain", (String.join("\n", ScepCa.CAPS) + "\n").getBytes(StandardCharsets.UTF_8),
					String.join(", ", ScepCa.CAPS));
		}
		if (!"PKIOperation".equals(operation)) {
			return Reply.text(400, "Bad request: unknown SCEP operation " + operation);
		}
		byte[] message;
		if ("POST".equals(method)) {
			message = body;
		} else {
			String encoded = query.get("message");
			if (encoded == null) {
				return Reply.text(400, "Bad request: no message");
			}
			try {
				// A '+' that was not URL-encoded arrives as a space; base64 has no spaces
				message = Base64.getMimeDecoder().decode(encoded.replace(' ', '+'));
			} catch (IllegalArgumentException e) {
				return Reply.text(400, "Bad request: message is not base64");
			}
		}
		ScepCa.Request request = ca.parse(message);
		note(log, "UDID (CN) " + request.commonName + ", transactionID " + request.transactionIdText()
				+ ", challengePassword " + request.challengePassword);
		String failInfo = request.failInfo;
		String refusal = request.error;
		if (refusal == null) {
			String expected;
			synchronized (this) {
				expected = scepChallenges.get(request.commonName);
			}
			if (expected == null) {
				failInfo = ScepCa.FAIL_BAD_REQUEST;
				refusal = "no SCEP challenge was given out for CN " + request.commonName;
			} else if (!expected.equals(request.challengePassword)) {
				failInfo = ScepCa.FAIL_BAD_REQUEST;
				refusal = "wrong challengePassword for CN " + request.commonName;
			} else {
				try {
					X509Certificate certificate = ca.issue(request.csr);
					byte[] certRep = ca.certRepSuccess(request, certificate);
					synchronized (this) {
						issued.put(request.commonName, certificate);
					}
					return new Reply(200, "application/x-pki-message", certRep,
							"CertRep SUCCESS: issued " + certificate.getSubjectX500Principal().getName()
							+ ", serial " + certificate.getSerialNumber().toString(16));
				} catch (Exception e) {
					failInfo = ScepCa.FAIL_BAD_REQUEST;
					refusal = "could not issue or wrap the certificate: " + e;
				}
			}
		}
		return new Reply(200, "application/x-pki-message", ca.certRepFailure(request, failInfo),
				"CertRep FAILURE, failInfo " + failInfo + ": " + refusal);
	}

	// 4. Check-in
	private Reply checkin(byte[] body, StringBuilder log) {
		NSDictionary message = parseDictionary(body, log);
		if (message == null) {
			return Reply.text(400, "Bad request: the body is not a plist dictionary");
		}
		String type = string(message, "MessageType");
		String udid = string(message, "UDID");
		String topic = string(message, "Topic");
		note(log, "UDID " + udid + ", MessageType " + type);
		synchronized (this) {
			checkinMessages.add(message);
			if (udid == null || udid.isEmpty()) {
				return Reply.text(400, "Bad request: no UDID");
			}
			if ("Authenticate".equals(type)) {
				if (!TOPIC.equals(topic)) {
					return Reply.text(401, "Unauthorized: wrong Topic " + topic);
				}
				if (authenticated.add(udid)) {
					// First authentication: the device gets its copy of the start-time queue
					Deque<NSDictionary> queue = new ArrayDeque<>();
					for (NSDictionary command : startQueue) {
						queue.add(command.clone());
					}
					Deque<NSDictionary> early = queues.get(udid);
					if (early != null) {
						queue.addAll(early);
					}
					queues.put(udid, queue);
				}
				return Reply.empty("Authenticate accepted, " + queues.get(udid).size() + " command(s) queued");
			}
			if ("TokenUpdate".equals(type)) {
				if (!authenticated.contains(udid)) {
					return Reply.text(401, "Unauthorized: " + udid + " has not authenticated");
				}
				if (!TOPIC.equals(topic)) {
					return Reply.text(401, "Unauthorized: wrong Topic " + topic);
				}
				String token = tokenText(message.objectForKey("Token"));
				String pushMagic = string(message, "PushMagic");
				if (token != null) {
					// The token and PushMagic are only kept for the getters; nothing in this
					// server sends a push with them.
					tokens.put(udid, token);
				}
				if (pushMagic != null) {
					pushMagics.put(udid, pushMagic);
				}
				return Reply.empty("TokenUpdate accepted: Token " + token + ", PushMagic " + pushMagic);
			}
		}
		// A CheckOut message, which Apple's MDM protocol defines, gets this 400 answer here.
		return Reply.text(400, "Bad request: unknown MessageType " + type);
	}

	// 5. Server URL: record the status, answer the next queued command
	private Reply server(byte[] body, StringBuilder log) {
		NSDictionary message = parseDictionary(body, log);
		if (message == null) {
			return Reply.text(400, "Bad request: the body is not a plist dictionary");
		}
		String udid = string(message, "UDID");
		note(log, "UDID " + udid + ", Status " + string(message, "Status") + ", CommandUUID "
				+ string(message, "CommandUUID"));
		NSDictionary command;
		synchronized (this) {
			serverMessages.add(message);
			// A device is known only by the UDID in the body. No identity certificate is checked,
			// because plain HTTP carries none and the MDM payload sets SignMessage to false.
			if (udid == null || !authenticated.contains(udid)) {
				return Reply.text(401, "Unauthorized: unknown or unauthenticated UDID " + udid);
			}
			Deque<NSDictionary> queue = queues.get(udid);
			command = (queue == null) ? null : queue.poll();
		}
		if (command == null) {
			return Reply.empty("no command left");
		}
		return Reply.plist(PLIST_CONTENT_TYPE, command, "command "
				+ string((NSDictionary) command.objectForKey("Command"), "RequestType") + " "
				+ string(command, "CommandUUID") + "\n" + command.toXMLPropertyList());
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	private NSDictionary checkedCommand(NSDictionary command, String what) {
		NSObject inner = command.objectForKey("Command");
		if (!(inner instanceof NSDictionary) || ((NSDictionary) inner).objectForKey("RequestType") == null) {
			throw new IllegalArgumentException(what + ": no Command dictionary with a RequestType");
		}
		if (command.objectForKey("CommandUUID") == null) {
			command.put("CommandUUID", UUID.randomUUID().toString().toUpperCase());
		}
		return command;
	}

	/** Parses a plist dictionary and logs it as XML; null (logged) when it is none. */
	private static NSDictionary parseDictionary(byte[] body, StringBuilder log) {
		try {
			NSObject parsed = PropertyListParser.parse(body);
			log.append(parsed.toXMLPropertyList()).append('\n');
			if (parsed instanceof NSDictionary) {
				return (NSDictionary) parsed;
			}
		} catch (Exception e) {
			log.append("(").append(body.length).append(" bytes, not a plist: ").append(e).append(")\n");
		}
		return null;
	}

	/** Adds a summary line right under the request line of a log entry. */
	private static void note(StringBuilder log, String text) {
		int end = log.indexOf("\n");
		log.insert(end < 0 ? log.length() : end + 1, "    " + text + "\n");
	}

	private static String string(NSDictionary dict, String key) {
		NSObject value = (dict == null) ? null : dict.objectForKey(key);
		return (value == null) ? null : value.toString();
	}

	private static String tokenText(NSObject token) {
		if (token == null) {
			return null;
		}
		return (token instanceof NSData) ? ((NSData) token).getBase64EncodedData() : token.toString();
	}

	private static NSObject[] stringObjects(String[] values) {
		NSObject[] objects = new NSObject[values.length];
		for (int i = 0; i < values.length; i++) {
			objects[i] = NSObject.fromJavaObject(values[i]);
		}
		return objects;
	}

	private String newToken() {
		byte[] bytes = new byte[18];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) {
			return query;
		}
		for (String part : rawQuery.split("&")) {
			int equals = part.indexOf('=');
			String key = equals < 0 ? part : part.substring(0, equals);
			String value = equals < 0 ? "" : part.substring(equals + 1);
			query.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	/** {@code <port> <challenge> [command.plist ...]}: runs until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: mdmserver.MdmServer <port> <challenge> [command.plist ...]");
			System.exit(2);
		}
		List<File> files = new ArrayList<>();
		for (int i = 2; i < args.length; i++) {
			files.add(new File(args[i]));
		}
		MdmServer server = new MdmServer(Integer.parseInt(args[0]), args[1], files);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("MDM stand-in server at " + server.url(""));
		System.out.println("Bootstrap URL: " + server.bootstrapUrl());
		System.out.println(files.size() + " command(s) queued for each device");
		System.out.println();
		System.out.flush();
		Thread.currentThread().join();
	}
}
