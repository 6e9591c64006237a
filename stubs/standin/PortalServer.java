// Stand-in for the management portal's device service (the "/devicesvc/..." JSON calls of
// MobilePortal, PortalMessageQueue, PortalAlertManager, PortalActivityReporter and
// CommandPollRunnable): a server that commands other machines, so it cannot be had here. A small
// HTTP server on a free loopback port answers each call with a reply built from the request and
// from the account, policy and command queue that a run gives it, and records what it received.
package standin;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.security.sme.MobilePortal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortalServer {

	/** One request as received: the path after /devicesvc/ and the JSON body. */
	public static final class Received {
		public final String path;
		public final String body;

		Received(String path, String body) {
			this.path = path;
			this.body = body;
		}
	}

	// The calls the portal serves. Those not handled below only report to the portal: they are
	// checked against the linked device and answered with result 0.
	private static final Set<String> CALLS = new HashSet<String>(Arrays.asList(
			"link-device", "check-password", "change-password", "set-password",
			"retrieve-device-settings", "retrieve-command-queue", "acknowledge-command",
			"device-check-in", "add-alert", "remove-alert", "remove-all-alert", "setting-changed",
			"add-activity", "add-activities", "update-gcm-registration", "send-batch",
			"locate-response", "capture-locate-response", "app-check-response"));

	private HttpServer server;
	private String email;
	private String passwordHash; // null: the account has no password yet ("userNotSetup")
	private String keycode = "";
	private final Set<String> linkedCodes = new HashSet<String>();
	private final Set<String> staleCodes = new HashSet<String>(); // linked under a password since changed
	private final Map<Integer, String> policy = new LinkedHashMap<Integer, String>();
	private final Map<Long, JsonObject> commands = new LinkedHashMap<Long, JsonObject>();
	private final List<Received> received = new ArrayList<Received>();
	private long nextAlertId = 1;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/devicesvc/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the app at this server through its own portal settings. */
	public void pointApp(Context context) {
		MobilePortal.setHost(context, "127.0.0.1:" + getPort());
		MobilePortal.setUsingSsl(context, false);
	}

	/**
	 * The portal account: a null password is an account whose user has set none yet. The keycode
	 * is the one the portal hands out on link and check-in ("" for none).
	 */
	public synchronized void setAccount(String email, String password, String keycode) {
		this.email = email;
		this.passwordHash = password == null ? null : hash(email, password);
		this.keycode = keycode;
		linkedCodes.clear();
		staleCodes.clear();
	}

	/**
	 * The user changes the account's password on the portal: devices linked under the old one are
	 * told their password is incorrect (7) until they link again.
	 */
	public synchronized void changePassword(String password) {
		passwordHash = hash(email, password);
		staleCodes.addAll(linkedCodes);
		linkedCodes.clear();
	}

	/** The device settings (deviceSettingTypeID to value) served by retrieve-device-settings. */
	public synchronized void setPolicy(Map<Integer, String> settings) {
		policy.clear();
		policy.putAll(settings);
	}

	/** Queues a command; it is served by retrieve-command-queue until it is acknowledged. */
	public synchronized void queueCommand(long commandId, int commandSpecifier, String message) {
		JsonObject command = new JsonObject();
		command.addProperty("commandId", commandId);
		command.addProperty("commandSpecifier", commandSpecifier);
		command.addProperty("message", message);
		commands.put(commandId, command);
	}

	public synchronized List<Received> received() {
		return new ArrayList<Received>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The client writes its body in the platform charset and reads the reply as UTF-8.
		String body = new String(exchange.getRequestBody().readAllBytes(), Charset.defaultCharset());
		String path = exchange.getRequestURI().getPath().substring("/devicesvc/".length());
		JsonObject reply = null;
		int status = 404;
		synchronized (this) {
			received.add(new Received(path, body));
			if (CALLS.contains(path) && "POST".equals(exchange.getRequestMethod())) {
				try {
					reply = reply(path, JsonParser.parseString(body).getAsJsonObject());
					status = 200;
				} catch (RuntimeException e) {
					status = 400; // not the JSON the call takes
				}
			}
		}
		byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// Result codes as MobilePortal reads them: 0 success, 1 no device found, 2 password already
	// set, 7 password incorrect.
	private JsonObject reply(String path, JsonObject request) {
		JsonObject reply = new JsonObject();
		String code = text(request, "code");
		int result = 0;
		if (path.equals("add-activities")) {
			// A batch carries the account in each of its activities, not beside them.
			for (JsonElement activity : request.getAsJsonArray("activities")) {
				result = Math.max(result, reply("add-activity", activity.getAsJsonObject()).get("resultCode").getAsInt());
			}
		} else if (email == null || !email.equalsIgnoreCase(text(request, "email"))) {
			result = path.equals("link-device") ? 7 : 1;
		} else if (path.equals("link-device")) {
			if (passwordHash != null && !passwordHash.equals(code)) {
				result = 7;
			} else {
				linkedCodes.add(code);
				reply.addProperty("keycode", keycode);
				reply.addProperty("userNotSetup", passwordHash == null);
			}
		} else if (!linkedCodes.contains(code)) {
			result = staleCodes.contains(code) ? 7 : 1;
		} else if (path.equals("check-password")) {
			// A portal command sent by SMS is checked with its command id in place of the hash.
			String given = text(request, "passwordHash");
			boolean commandId = false;
			for (Long id : commands.keySet()) commandId |= String.valueOf(id).equals(given);
			result = given.equals(passwordHash) || commandId ? 0 : 7;
		} else if (path.equals("change-password")) {
			if (text(request, "currentPasswordHash").equals(passwordHash)) {
				passwordHash = text(request, "newPasswordHash");
			} else {
				result = 7;
			}
		} else if (path.equals("set-password")) {
			if (passwordHash == null) {
				passwordHash = text(request, "passwordHash");
			} else {
				result = 2;
			}
		} else if (path.equals("retrieve-device-settings")) {
			JsonArray info = new JsonArray();
			for (Map.Entry<Integer, String> setting : policy.entrySet()) {
				JsonObject item = new JsonObject();
				item.addProperty("deviceSettingTypeID", setting.getKey());
				item.addProperty("value", setting.getValue());
				info.add(item);
			}
			reply.add("info", info);
		} else if (path.equals("retrieve-command-queue")) {
			JsonArray info = new JsonArray();
			for (JsonObject command : commands.values()) info.add(command);
			reply.add("info", info);
		} else if (path.equals("acknowledge-command")) {
			commands.remove(request.get("commandId").getAsLong());
		} else if (path.equals("device-check-in")) {
			reply.addProperty("keycode", keycode);
		} else if (path.equals("add-alert")) {
			reply.addProperty("alertId", nextAlertId++);
		}
		reply.addProperty("resultCode", result);
		return reply;
	}

	private static String text(JsonObject request, String name) {
		JsonElement value = request.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	// The account's password hash as the client builds it: sha256(lower(sha256(lower(email) +
	// password)) + password), in lowercase hex.
	private static String hash(String email, String password) {
		return sha256(sha256(email.toLowerCase() + password) + password);
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes())) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
