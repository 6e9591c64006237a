// Stand-in for the cloud services the app calls, which cannot be had here: the lookup/licence
// service of StradaClient (CheckLicense, LookupApps, ScanApps, LookupUrl, ReportUrl,
// SendDeviceInfo under /StradaSvc/), the determination, definition, sample-request, sample-upload
// and push-token services of AdServiceClient (/Hashes, /MobileDefinitions, /Reqs, /Req,
// /PushToken), the auth service of AuthManager (/SkyNet/auth) and the whois/GeoIP lookup of
// PrivacyAuditNetworkActivity (/whois?query=<ip>). A small HTTP/1.1 server on a free loopback
// port (its own, as the JDK's server rewrites header names' case and the client reads the
// REQUEST_DEVICE_INFO header by its exact name) answers each call with a reply built from the
// request in the client's wire format, and records what it received. Its licence check always
// refuses; the lookups find only the known-bad hashes, packages and URLs a run gives it; the
// determination, definition and sample-request services know only the hashes, definitions and
// requests a run gives it, and a sample request is done once its upload has come in.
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

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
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

	private ServerSocket server;
	private final Map<String, JsonObject> badHashes = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> determinations = new HashMap<String, JsonObject>();
	private final Map<Integer, JsonObject> definitions = new HashMap<Integer, JsonObject>();
	private final List<JsonObject> sampleRequests = new ArrayList<JsonObject>();
	private boolean wantDeviceInfo;
	private final Map<String, JsonObject> badUrls = new HashMap<String, JsonObject>();
	private final Map<String, String[]> whois = new HashMap<String, String[]>();
	private final List<Received> received = new ArrayList<Received>();

	public void start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "CloudServer-call").start();
				} catch (IOException e) {
					return; // stopped
				}
			}
		}, "CloudServer");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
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

	/**
	 * The determination service's verdict for a file's SHA-1: "G", "B" (bad), "P" (potentially
	 * unwanted) or "U"; B and P name the spy id of the definition found. Other files are unknown.
	 */
	public synchronized void addDetermination(String sha1, String verdict, int spyId) {
		JsonObject determination = new JsonObject();
		determination.addProperty("determination", verdict);
		determination.addProperty("spyid", spyId);
		determinations.put(sha1.toLowerCase(), determination);
	}

	/** A definition of the definition service: its spy id, threat name and category. */
	public synchronized void addDefinition(int spyId, String threatName, DefinitionCategoryEnum category) {
		JsonObject definition = new JsonObject();
		definition.addProperty("id", spyId);
		definition.addProperty("name", threatName);
		definition.addProperty("categoryId", category.getValue());
		definitions.put(spyId, definition);
	}

	/**
	 * A sample the service wants of the APK with this SHA-1: "apkmetadata" or the name of an entry,
	 * optionally from start and to end (null for none). It is asked for until its upload comes in.
	 */
	public synchronized void addSampleRequest(String sha1, String reqId, String req, Integer start, Integer end) {
		JsonObject request = new JsonObject();
		request.addProperty("sha1", sha1);
		request.addProperty("req", req);
		request.addProperty("req_id", reqId);
		request.addProperty("part", 0);
		if (start != null) {
			request.addProperty("start", start);
		}
		if (end != null) {
			request.addProperty("end", end);
		}
		sampleRequests.add(request);
	}

	/** The next lookups ask the client for its device info, until it has sent it. */
	public synchronized void requestDeviceInfo() {
		wantDeviceInfo = true;
	}

	public synchronized List<Received> received() {
		return new ArrayList<Received>(received);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static JsonObject detection(String threatName, DefinitionCategoryEnum category) {
		JsonObject details = new JsonObject();
		details.addProperty("malwareType", category.getValue());
		details.addProperty("malwareName", threatName);
		return details;
	}

	// One call per connection: the request line, headers and body (sized or chunked) are read,
	// the reply is written and the connection closed.
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
			}
			byte[] body;
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				ByteArrayOutputStream chunks = new ByteArrayOutputStream();
				for (int size = chunkSize(line(in)); size > 0; size = chunkSize(line(in))) {
					chunks.write(in.readNBytes(size));
					line(in);
				}
				while (!line(in).isEmpty()) {
					// trailers
				}
				body = chunks.toByteArray();
			} else {
				String length = headers.get("content-length");
				body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
			}
			Reply reply = handle(requestLine[0], URI.create(requestLine[1]), headers, body);
			byte[] out = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error")
					.append("\r\nContent-Type: ").append(reply.type).append("\r\nContent-Length: ").append(out.length)
					.append("\r\nConnection: close\r\n");
			if (reply.askDeviceInfo) {
				head.append("REQUEST_DEVICE_INFO: 1\r\n");
			}
			OutputStream os = s.getOutputStream();
			os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away, or sent no HTTP
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static int chunkSize(String line) {
		return Integer.parseInt((line.contains(";") ? line.substring(0, line.indexOf(';')) : line).trim(), 16);
	}

	private static final class Reply {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		String body;
		boolean askDeviceInfo;
	}

	private Reply handle(String method, URI uri, Map<String, String> headers, byte[] bytes) throws IOException {
		// StradaClient writes its body in the platform charset; every client reads UTF-8.
		String body = new String(bytes, Charset.defaultCharset());
		String path = uri.getPath();
		String query = uri.getRawQuery();
		Reply reply = new Reply();
		synchronized (this) {
			received.add(new Received(method, query == null ? path : path + "?" + query, body));
			try {
				String call = path.substring(path.lastIndexOf('/') + 1);
				boolean token = headers.get("token") != null;
				if (path.startsWith("/StradaSvc/")) {
					reply.body = strada(call, JsonParser.parseString(body));
					reply.status = reply.body == null ? 404 : 200;
					if (call.equals("SendDeviceInfo")) {
						wantDeviceInfo = false;
					}
					reply.askDeviceInfo = wantDeviceInfo && (call.equals("LookupApps") || call.equals("ScanApps"));
				} else if (path.equals("/SkyNet/auth")) {
					reply.body = auth(body);
				} else if (path.equals("/whois")) {
					reply.type = "text/xml; charset=UTF-8";
					reply.body = whois(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
				} else if (call.equals("MobileDefinitions") && headers.get("authorization") != null) {
					reply.body = definitions(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
				} else if (!token && (call.equals("Hashes") || call.equals("Reqs") || call.equals("Req") || call.equals("PushToken")
						|| call.equals("MobileDefinitions"))) {
					reply.status = 401;
					reply.body = "{\"message\":\"no token\"}";
				} else if (call.equals("Hashes")) {
					reply.body = determinations(JsonParser.parseString(body).getAsJsonObject());
				} else if (call.equals("Reqs")) {
					reply.body = sampleRequests(JsonParser.parseString(body).getAsJsonObject());
				} else if (call.equals("Req")) {
					sampleReceived(JsonParser.parseString(body).getAsJsonObject());
					reply.body = "";
				} else if (call.equals("PushToken")) {
					reply.body = "";
				} else {
					reply.status = 404;
				}
			} catch (RuntimeException e) {
				reply.status = 400; // not the request the call takes
				reply.body = null;
			}
		}
		return reply;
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

	// One determination per hash set sent: the one known for its SHA-1, else unknown ("U").
	private String determinations(JsonObject request) {
		JsonArray reply = new JsonArray();
		for (JsonElement hashSet : request.getAsJsonArray("hashsets")) {
			String sha1 = text(hashSet.getAsJsonObject(), "sha1");
			JsonObject known = determinations.get(sha1.toLowerCase());
			JsonObject determination = known == null ? new JsonObject() : known.deepCopy();
			determination.addProperty("sha1", sha1);
			if (known == null) {
				determination.addProperty("determination", "U");
			}
			reply.add(determination);
		}
		return reply.toString();
	}

	// The known definitions among the comma-separated spy ids.
	private String definitions(String ids) {
		JsonArray reply = new JsonArray();
		for (String id : ids.split(",")) {
			JsonObject definition = id.isEmpty() ? null : definitions.get(Integer.parseInt(id.trim()));
			if (definition != null) {
				reply.add(definition);
			}
		}
		return reply.toString();
	}

	// The open sample requests for the SHA-1s sent.
	private String sampleRequests(JsonObject request) {
		JsonArray reply = new JsonArray();
		for (JsonElement hash : request.getAsJsonArray("hashes")) {
			for (JsonObject sample : sampleRequests) {
				if (text(sample, "sha1").equalsIgnoreCase(hash.getAsString())) {
					reply.add(sample);
				}
			}
		}
		return reply.toString();
	}

	// An upload answers the open request of its id.
	private void sampleReceived(JsonObject upload) {
		String reqId = text(upload, "req_id");
		for (int i = 0; i < sampleRequests.size(); i++) {
			if (text(sampleRequests.get(i), "req_id").equals(reqId)) {
				sampleRequests.remove(i);
				return;
			}
		}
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
