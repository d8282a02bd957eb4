/*
 * Stand-in for the app's server (the service sync.network.NetworkWorker talks to), which cannot
 * be had: a small HTTP server on this machine (the app's server_url setting points at it). It
 * signs users in, keeps the pain records, custom lists, filter and overlay settings and profiles
 * it is sent and answers from them, keeps checked report requests, answers the credits a user has
 * (0, unpaid, unless a test's own setCredits call says otherwise) and serves a medication search
 * page over a small list of medications it holds.
 *
 * Protocol: each call POSTs a JSON object to a path of the server address and gets a JSON object
 * back, {"error": code} on failure (1 unknown token, 2 wrong user name or password, 3 no credits,
 * 4 malformed request):
 *   login           {username, password}            -> {result: {token, username, email}}
 *   records         JSONParser.recordsToJSON          -> {"0": {record_id}, "1": ...}
 *   preferences     custom lists / filter / overlay   -> {result: {code: 0}}
 *   sync            {token, updated}                  -> {result: {num_records, "0": {record_type...}}}
 *                   (what changed after "updated": pain records, preferences, user profile)
 *   profile         {token}                           -> {result: profile} (with its completeness)
 *   profile/update  profile + token                   -> {result: {code: 0}}
 *   credits         {token}                           -> {result: {credits_count}}
 *   report          JSONParser.getReportGenerateToJson -> {result: {code: 0, report_id}}
 * and GET medications?page=&query= answers the HTML search page.
 */
package com.calrinor.mmp.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {

	public static final int INVALID_TOKEN = 1;
	public static final int WRONG_LOGIN = 2;
	public static final int NO_CREDITS = 3;
	public static final int BAD_REQUEST = 4;

	private static final String[] LISTS = { "location", "symptom", "character", "environment", "alleviating_factor",
			"aggravating_factor" };

	private static final String[] REPORT_SECTIONS = { "pain_summary", "filter_settings", "patient_profile", "pain_details",
			"charts_view", "timeline_view", "calendar_view" };

	/** DIN, ingredients, brand (strength): one product a row, as the search page lists them. */
	private static final String[][] MEDICATIONS = { { "02242345", "IBUPROFEN", "ADVIL (200 MG)" },
			{ "02242346", "IBUPROFEN", "MOTRIN IB (400 MG)" }, { "00559407", "ACETAMINOPHEN", "TYLENOL (500 MG)" },
			{ "00653276", "ACETAMINOPHEN CODEINE", "TYLENOL WITH CODEINE NO.3 (300 MG)" },
			{ "02162695", "NAPROXEN", "ALEVE (220 MG)" }, { "02084260", "GABAPENTIN", "NEURONTIN (300 MG)" },
			{ "02238660", "", "ZOMIG (2.5 MG)" } };

	private static final int PAGE_SIZE = 25;

	private static class User {
		String password;
		String email;
		int credits;
		JsonObject profile;
		final List<JsonObject> records = new ArrayList<JsonObject>();
		final Map<String, JsonObject> preferences = new LinkedHashMap<String, JsonObject>();
		final List<JsonObject> reports = new ArrayList<JsonObject>();
	}

	private final HttpServer server;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private int lastRecordId;

	/**
	 * Starts the server on this machine's loopback address; port 0 takes a free port.
	 */
	public AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** The address to set as the app's server_url. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** A user signed up with the service (as on its web site). */
	public synchronized void addUser(String username, String password, String email) {
		User user = new User();
		user.password = password;
		user.email = email;
		users.put(username, user);
	}

	/** Credits bought by the user; only a test's own call sets them. */
	public synchronized void setCredits(String username, int credits) {
		users.get(username).credits = credits;
	}

	public synchronized List<JsonObject> getRecords(String username) {
		return new ArrayList<JsonObject>(users.get(username).records);
	}

	/** A pain record made elsewhere (another device of the user); it gets its server id. */
	public synchronized JsonObject addRecord(String username, JsonObject record) {
		long now = System.currentTimeMillis();
		if (!record.has("created"))
			record.addProperty("created", now);
		if (!record.has("updated"))
			record.addProperty("updated", now);
		record.addProperty("record_id", ++lastRecordId);
		record.addProperty("record_type", "pain_record");
		users.get(username).records.add(record);
		return record;
	}

	/** Settings changed elsewhere (another device of the user), sent as the app sends them. */
	public synchronized JsonObject putPreferences(JsonObject request) {
		return answer("/preferences", request);
	}

	public synchronized JsonObject getPreferences(String username, String prefType) {
		return users.get(username).preferences.get(prefType);
	}

	public synchronized List<JsonObject> getReports(String username) {
		return new ArrayList<JsonObject>(users.get(username).reports);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String answer;
		String type = "application/json; charset=UTF-8";
		try {
			if (exchange.getRequestURI().getPath().equals("/medications")) {
				answer = medicationPage(exchange.getRequestURI().getRawQuery());
				type = "text/html; charset=UTF-8";
			} else {
				InputStream in = exchange.getRequestBody();
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				answer = answer(exchange.getRequestURI().getPath(), JsonParser.parseString(body).getAsJsonObject()).toString();
			}
		} catch (RuntimeException e) {
			answer = error(BAD_REQUEST).toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized JsonObject answer(String path, JsonObject request) {
		if (path.equals("/login"))
			return login(request);
		User user = request.has("token") ? tokens.get(request.get("token").getAsString()) : null;
		if (user == null)
			return error(INVALID_TOKEN);
		request.remove("token");
		if (path.equals("/records"))
			return storeRecords(user, request);
		if (path.equals("/preferences"))
			return storePreferences(user, request);
		if (path.equals("/sync"))
			return changes(user, request.get("updated").getAsLong());
		if (path.equals("/profile"))
			return result(user.profile == null ? new JsonObject() : profile(user));
		if (path.equals("/profile/update")) {
			user.profile = request;
			return code(0);
		}
		if (path.equals("/credits")) {
			JsonObject credits = new JsonObject();
			credits.addProperty("credits_count", user.credits);
			return result(credits);
		}
		if (path.equals("/report"))
			return storeReport(user, request);
		return error(BAD_REQUEST);
	}

	private JsonObject login(JsonObject request) {
		User user = users.get(request.get("username").getAsString());
		if (user == null || !user.password.equals(request.get("password").getAsString()))
			return error(WRONG_LOGIN);
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		JsonObject result = new JsonObject();
		result.addProperty("token", token);
		result.addProperty("username", request.get("username").getAsString());
		result.addProperty("email", user.email);
		return result(result);
	}

	private JsonObject storeRecords(User user, JsonObject request) {
		if (!"pain_record".equals(string(request, "type")) || !request.has("0"))
			return error(BAD_REQUEST);
		JsonObject answer = new JsonObject();
		for (int i = 0; request.has(String.valueOf(i)); i++) {
			JsonObject record = request.getAsJsonObject(String.valueOf(i));
			record.get("created").getAsLong();
			record.get("updated").getAsLong();
			record.addProperty("record_type", "pain_record");
			JsonObject stored = record.has("record_id") ? findRecord(user, record.get("record_id").getAsInt()) : null;
			if (stored != null)
				user.records.set(user.records.indexOf(stored), record);
			else {
				record.addProperty("record_id", ++lastRecordId);
				user.records.add(record);
			}
			JsonObject id = new JsonObject();
			id.addProperty("record_id", record.get("record_id").getAsInt());
			answer.add(String.valueOf(i), id);
		}
		return answer;
	}

	private static JsonObject findRecord(User user, int id) {
		for (JsonObject record : user.records) {
			if (record.get("record_id").getAsInt() == id)
				return record;
		}
		return null;
	}

	private JsonObject storePreferences(User user, JsonObject request) {
		String prefType = string(request, "pref_type");
		if (!"user_preferences_record".equals(string(request, "type"))
				|| !(prefType.equals("lcs_fields") || prefType.equals("filter_settings") || prefType.equals("overlay_settings")))
			return error(BAD_REQUEST);
		request.get("updated").getAsLong();
		request.remove("type");
		request.addProperty("record_type", "user_preferences_record");
		user.preferences.put(prefType, request);
		return code(0);
	}

	/**
	 * What changed after the given time; custom lists go back as {encoded name: show flag}.
	 */
	private JsonObject changes(User user, long since) {
		List<JsonObject> changed = new ArrayList<JsonObject>();
		for (JsonObject record : user.records) {
			if (record.get("updated").getAsLong() > since)
				changed.add(record);
		}
		for (JsonObject preferences : user.preferences.values()) {
			if (preferences.get("updated").getAsLong() > since)
				changed.add(preferences.get("pref_type").getAsString().equals("lcs_fields") ? customLists(preferences) : preferences);
		}
		if (user.profile != null && user.profile.has("updated") && user.profile.get("updated").getAsLong() > since)
			changed.add(profile(user));
		JsonObject result = new JsonObject();
		result.addProperty("num_records", changed.size());
		for (int i = 0; i < changed.size(); i++)
			result.add(String.valueOf(i), changed.get(i));
		return result(result);
	}

	private static JsonObject customLists(JsonObject sent) {
		JsonObject lists = sent.deepCopy();
		for (String list : LISTS) {
			if (!sent.has(list))
				continue;
			JsonObject items = new JsonObject();
			for (JsonElement item : sent.getAsJsonArray(list)) {
				String[] parts = item.getAsString().split(":");
				items.addProperty(parts[0], parts.length > 1 ? parts[1] : "1");
			}
			lists.add(list, items);
		}
		return lists;
	}

	/** The stored profile with the credits the server knows of and how complete it is. */
	private static JsonObject profile(User user) {
		JsonObject profile = user.profile.deepCopy();
		profile.addProperty("record_type", "user_profile");
		profile.addProperty("credits_count", user.credits);
		profile.addProperty("completeness", completeness(profile));
		return profile;
	}

	/**
	 * The share (percent) of the profile's parts that are filled in: name, gender, birth date,
	 * height, weight, country, pain conditions and medications.
	 */
	private static int completeness(JsonObject profile) {
		String[] parts = { "name", "gender", "birth_date", "height", "weight", "country", "condition", "medications" };
		int filled = 0;
		for (String part : parts) {
			JsonElement value = profile.get(part);
			if (value != null && !value.isJsonNull() && !value.toString().matches("\"\"|0|0\\.0|\\[\\]"))
				filled++;
		}
		return filled * 100 / parts.length;
	}

	/**
	 * Checks a report request (package, language, time zone and at least one section); charts,
	 * timeline and calendar make an advanced report, which takes one credit.
	 */
	private JsonObject storeReport(User user, JsonObject request) {
		boolean hasSection = false;
		for (String section : REPORT_SECTIONS)
			hasSection |= request.has(section);
		if (!hasSection || string(request, "pkg_name").isEmpty() || string(request, "language").isEmpty()
				|| string(request, "tz").isEmpty())
			return error(BAD_REQUEST);
		if (request.has("charts_view") || request.has("timeline_view") || request.has("calendar_view")) {
			if (user.credits < 1)
				return error(NO_CREDITS);
			user.credits--;
		}
		user.reports.add(request);
		JsonObject result = new JsonObject();
		result.addProperty("code", 0);
		result.addProperty("report_id", user.reports.size());
		return result(result);
	}

	/**
	 * The search page: a table row per matching product (DIN link, ingredients, brand), a page
	 * at a time, with "first to last of count".
	 */
	private static String medicationPage(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		String query = params.containsKey("query") ? params.get("query").toUpperCase() : "";
		int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
		List<String[]> matches = new ArrayList<String[]>();
		for (String[] medication : MEDICATIONS) {
			if (medication[1].contains(query) || medication[2].contains(query))
				matches.add(medication);
		}
		int first = (page - 1) * PAGE_SIZE;
		int last = Math.min(matches.size(), first + PAGE_SIZE);
		StringBuilder html = new StringBuilder("<html><body><p>Results " + (first + 1) + " to " + last + " of "
				+ matches.size() + "</p><table>");
		for (int i = first; i < last; i++) {
			String[] medication = matches.get(i);
			html.append("<tr><td class=\"data1\"><a href=\"medications/").append(medication[0]).append("\">").append(medication[0])
					.append("</a></td><td>").append(medication[1]).append("</td><td>").append(medication[2]).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	private static String string(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
	}

	private static JsonObject result(JsonObject result) {
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		return answer;
	}

	private static JsonObject code(int code) {
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		return result(result);
	}

	private static JsonObject error(int code) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", code);
		return answer;
	}
}
