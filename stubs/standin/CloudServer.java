// Stand-in for the cloud services the app calls, which cannot be had here: the lookup/licence
// service of StradaClient (CheckLicense, LookupApps, ScanApps, LookupUrl, ReportUrl,
// SendDeviceInfo under /StradaSvc/), the determination, definition, sample-request, sample-upload
// and push-token services of AdServiceClient (/Hashes, /MobileDefinitions, /Reqs, /Req,
// /PushToken), the auth service of AuthManager (/SkyNet/auth) and the whois/GeoIP lookup of
// PrivacyAuditNetworkActivity (/whois?query=<ip>). A small HTTP server on a free loopback port
// answers each call with a reply built from the request in the client's wire format, and records
// what it received. Its licence check always refuses; the lookups find only the known-bad hashes,
// packages and URLs a run gives it; the other services know nothing.
package standin;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.auth.AuthManager;
import com.obdator.engine.service.AdServiceClient;
import com.obdator.security.sme.AppPreferences;
import com.obdator.security.sme.LicenseManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CloudServer {

	/** One request as received: method, path with its query, and body. */
	public static final class Received {
		public final String method;
		public final String path;
		public final String body;

		Received(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private HttpServer server;
	private final Map<String, JsonObject> badHashes = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> badUrls = new HashMap<String, JsonObject>();
	private final Map<String, String[]> whois = new HashMap<String, String[]>();
	private final List<Received> received = new ArrayList<Received>();

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Points the app at this server: the licence-server setting (StradaClient's host), the whois
	 * URL preference, the auth URL and the base of the ADAPI services.
	 */
	public void pointApp(Context context) {
		String base = "http://127.0.0.1:" + getPort();
		LicenseManager.setUsername(context, base);
		AppPreferences.putString(context, "PREF_WHOIS_URL", base + "/whois?query=");
		AuthManager.getInstance().setAuthUrl(base + "/SkyNet/auth");
		AdServiceClient.setServiceBase(base);
	}

	/** A known-bad file: found by its MD5, with the threat name and category the client shows. */
	public synchronized void addBadHash(String md5, String threatName, DefinitionCategoryEnum category) {
		badHashes.put(md5.toLowerCase(), detection(threatName, category));
	}

	/**
	 * A known-bad URL (host, or host and path): answered with this reputation (20 or below is bad,
	 * 21-40 suspicious) and these category ids (at 40 or below 56 is phishing; above it 57 is
	 * phishing and 56, 59, 71 bad); wholeDomain flags every page of its host. Other URLs come back
	 * with a good reputation (81).
	 */
	public synchronized void addBadUrl(String url, int reputation, boolean wholeDomain, int... categories) {
		JsonObject answer = new JsonObject();
		answer.addProperty("reputation", reputation);
		answer.addProperty("a1cat", wholeDomain ? 1 : 0);
		JsonArray cats = new JsonArray();
		for (int category : categories) {
			JsonObject cat = new JsonObject();
			cat.addProperty("catid", category);
			cat.addProperty("conf", 90);
			cats.add(cat);
		}
		answer.add("cats", cats);
		badUrls.put(trimUrl(url), answer);
	}

	/** The whois/GeoIP entry of an address; others get a well-formed entry with nothing known. */
	public synchronized void addWhois(String ip, String countryCode, String region, String isp, String org, double latitude, double longitude) {
		whois.put(ip, new String[] {countryCode, region, isp, org, String.valueOf(latitude), String.valueOf(longitude)});
	}

	public synchronized List<Received> received() {
		return new ArrayList<Received>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private static JsonObject detection(String threatName, DefinitionCategoryEnum category) {
		JsonObject details = new JsonObject();
		details.addProperty("malwareType", category.getValue());
		details.addProperty("malwareName", threatName);
		return details;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// StradaClient writes its body in the platform charset; every client reads UTF-8.
		String body = new String(exchange.getRequestBody().readAllBytes(), Charset.defaultCharset());
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String type = "application/json; charset=UTF-8";
		int status = 200;
		String reply;
		synchronized (this) {
			received.add(new Received(exchange.getRequestMethod(), query == null ? path : path + "?" + query, body));
			try {
				String call = path.substring(path.lastIndexOf('/') + 1);
				boolean token = exchange.getRequestHeaders().getFirst("token") != null;
				if (path.startsWith("/StradaSvc/")) {
					reply = strada(call, JsonParser.parseString(body));
					status = reply == null ? 404 : 200;
				} else if (path.equals("/SkyNet/auth")) {
					reply = auth(body);
				} else if (path.equals("/whois")) {
					type = "text/xml; charset=UTF-8";
					reply = whois(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
				} else if (call.equals("MobileDefinitions") || call.equals("Reqs")) {
					reply = "[]"; // no definitions known, no samples wanted
				} else if (!token && (call.equals("Hashes") || call.equals("Req") || call.equals("PushToken"))) {
					status = 401;
					reply = "{\"message\":\"no token\"}";
				} else if (call.equals("Hashes")) {
					reply = determinations(JsonParser.parseString(body).getAsJsonObject());
				} else if (call.equals("Req") || call.equals("PushToken")) {
					reply = "";
				} else {
					status = 404;
					reply = null;
				}
			} catch (RuntimeException e) {
				status = 400; // not the request the call takes
				reply = null;
			}
		}
		byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// Replies in the shapes of StradaModels and CloudObjects.
	private String strada(String call, JsonElement request) {
		JsonObject reply = new JsonObject();
		if (call.equals("CheckLicense")) {
			// Status 1 is an invalid keycode to LicenseCheckResponse; no licence comes with it.
			JsonObject result = new JsonObject();
			result.addProperty("status", 1);
			result.addProperty("message", "Invalid keycode");
			reply.add("Result", result);
		} else if (call.equals("LookupApps")) {
			JsonArray details = new JsonArray();
			JsonArray unknown = new JsonArray();
			for (JsonElement md5 : request.getAsJsonObject().getAsJsonArray("md5s")) {
				JsonObject bad = badHashes.get(md5.getAsString().toLowerCase());
				if (bad != null) {
					details.add(found(bad, md5.getAsString()));
				} else {
					unknown.add(md5);
				}
			}
			reply.add("appDetails", details);
			reply.add("unknownMd5s", unknown);
		} else if (call.equals("ScanApps")) {
			JsonArray details = new JsonArray();
			for (JsonElement app : request.getAsJsonObject().getAsJsonArray("apps")) {
				if (app.isJsonObject()) {
					String md5 = text(app.getAsJsonObject(), "md5");
					JsonObject bad = badHashes.get(md5.toLowerCase());
					if (bad != null) {
						details.add(found(bad, md5));
					}
				}
			}
			reply.add("appDetails", details);
		} else if (call.equals("LookupUrl")) {
			String url = trimUrl(text(request.getAsJsonObject(), "url"));
			JsonObject bad = badUrls.get(url);
			if (bad == null) {
				JsonObject domain = badUrls.get(url.split("/")[0]);
				bad = domain != null && domain.get("a1cat").getAsInt() == 1 ? domain : null;
			}
			if (bad != null) {
				return bad.toString();
			}
			reply.addProperty("reputation", 81);
			reply.addProperty("a1cat", 0);
			reply.add("cats", new JsonArray());
		} else if (call.equals("SendDeviceInfo") || call.equals("ReportUrl")) {
			reply.addProperty("status", 0);
			reply.addProperty("message", "OK");
		} else {
			return null;
		}
		return reply.toString();
	}

	// A detection for the MD5 exactly as the client sent it, which it matches its targets by.
	private static JsonObject found(JsonObject bad, String md5) {
		JsonObject details = bad.deepCopy();
		details.addProperty("md5", md5);
		return details;
	}

	// The auth reply as AuthManager reads it: Base64 of JSON, a token built from the machine id.
	private static String auth(String body) {
		JsonObject request = JsonParser.parseString(new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject data = new JsonObject();
		data.addProperty("TOKEN", "standin-" + text(request, "MID1"));
		data.addProperty("TOKENEXPIRE", 3600);
		data.addProperty("LICENSETYPE", "");
		data.addProperty("EXPIRYDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		JsonObject reply = new JsonObject();
		reply.addProperty("ERROR", 0);
		reply.addProperty("ERRORTEXT", "");
		reply.add("IDATA", data);
		return Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	// One unknown ("U") determination per hash set sent.
	private static String determinations(JsonObject request) {
		JsonArray reply = new JsonArray();
		for (JsonElement hashSet : request.getAsJsonArray("hashsets")) {
			JsonObject determination = new JsonObject();
			determination.addProperty("sha1", text(hashSet.getAsJsonObject(), "sha1"));
			determination.addProperty("determination", "U");
			reply.add(determination);
		}
		return reply.toString();
	}

	// The whois XML the network monitor parses; coordinates 0,0 mean no location.
	private String whois(String ip) {
		String[] entry = whois.containsKey(ip) ? whois.get(ip) : new String[] {"", "", "", "", "0", "0"};
		String[] names = {"countrycode", "region", "isp", "org", "latitude", "longitude"};
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><result><ip>").append(escape(ip)).append("</ip>");
		for (int i = 0; i < names.length; i++) {
			xml.append('<').append(names[i]).append('>').append(escape(entry[i])).append("</").append(names[i]).append('>');
		}
		return xml.append("</result></results>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// A URL as UrlReputationCache sends it: no scheme, query or trailing slash.
	private static String trimUrl(String url) {
		url = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
		url = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String text(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}
}
