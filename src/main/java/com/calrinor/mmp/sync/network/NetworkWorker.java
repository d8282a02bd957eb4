/*
 * Carries out every exchange with the server through a single per-application instance. Public
 * calls build a JSON request, hand it to post, which serializes it, and request opens the HTTP
 * connection against the configured server address. getResult or a JSONParser check then turns a
 * nonzero code into a ServerResponseException. Every failure goes through fail, which records the
 * message in the shared error field read by getError. sync is the only multi-step flow: it uploads
 * unsynced records, then changed preferences, then downloads and saves the server's changes, and
 * only then moves the last-synced mark.
 */
package com.calrinor.mmp.sync.network;

import android.content.Context;
import android.util.Log;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.ReportData;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.ServerResponseException;
import com.calrinor.mmp.sync.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;

/**
 * The app's calls to its server, at the address of the server_url setting (res/raw/app.properties).
 * Each call posts a JSON body built by JSONParser to a path of that address and reads the JSON
 * answer with it; an answer {error: code}, or none, throws ServerResponseException and keeps its
 * message for getError. The calls block: run them off the main thread.
 */
public class NetworkWorker {

	private static final String TAG = "NetworkWorker";

	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private static NetworkWorker instance;

	private final Context context;

	/**
	 * Shared by all calls on this instance, so it holds the message of the most recent failure
	 * from any of them until clearError.
	 */
	private String error;

	private NetworkWorker(Context context) {
		this.context = context;
	}

	public static synchronized NetworkWorker getInstance(Context context) {
		// Holds the application context, so no activity is kept alive by the instance. The
		// instance is rebuilt only if a different application context appears.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new NetworkWorker(context.getApplicationContext());
		return instance;
	}

	/**
	 * The message of the last failed call, or null.
	 */
	public String getError() {
		return error;
	}

	public void clearError() {
		error = null;
	}

	/**
	 * Signs the user in: the server checks the user name and password and answers the user's
	 * "auth" token (and e-mail).
	 */
	public User login(String username, String password) throws ServerResponseException {
		try {
			JSONObject request = new JSONObject();
			request.put(JSONParser.SERVER_STRING_USER_NAME, username);
			request.put("password", password);
			// getResult throws on a nonzero code before the result object is read.
			JSONObject result = getResult(post("login", request));
			User user = new User();
			user.username = username;
			user.password = password;
			// A missing e-mail gives null. A missing token makes getString throw JSONException,
			// which is reported as NO_RESPONSE.
			user.email = result.optString(JSONParser.SERVER_STRING_EMAIL, null);
			user.token = result.getString(JSONParser.SERVER_STRING_TOKEN);
			return user;
		} catch (JSONException e) {
			throw fail(ServerResponseException.NO_RESPONSE);
		}
	}

	/**
	 * Sends what changed since the last sync (records, then the custom lists, the filter and the
	 * overlay when they changed) and stores what the server holds that changed since then.
	 */
	public synchronized void sync(String token) throws ServerResponseException {
		JSONParser parser = new JSONParser(context);
		DataBaseHelper dbHelper = DataBaseHelper.getHelper(context);
		// Everything changed at or after this mark counts as unsynced. The checks below use >=, so
		// a change made exactly at the mark is sent again rather than skipped.
		long lastSync = AccountsUtil.getLastSynced(context);
		// Taken before the first request. It becomes the new mark only after every step has
		// succeeded, so any exception leaves the old mark and the next sync starts again from it.
		long syncTime = System.currentTimeMillis();
		try {
			List<PainRecord> records = dbHelper.getUnsyncedRecord(new Timestamp(lastSync));
			if (records != null && !records.isEmpty()) {
				String response = post("records", parser.recordsToJSON(records, token));
				int code = parser.isSuccessBucketResponse(response);
				if (code != 0)
					throw fail(code);
				// The reply holds one entry per uploaded record, keyed by the record's position in
				// the list as a string ("0", "1", ...). Each entry's server id is stored on the
				// matching local record, so the reply must keep the upload order.
				JSONObject ids = new JSONObject(response);
				for (int i = 0; i < records.size(); i++)
					dbHelper.assignServerId(records.get(i), ids.getJSONObject(String.valueOf(i)).getInt(JSONParser.SERVER_STRING_RECORD_ID));
			}
			if (AccountsUtil.getLastUpdatedCustomLists(context) >= lastSync)
				sendPreferences(parser, parser.customListsToJSON(dbHelper.getCustomLists(), token));
			PainManagementProxy proxy = new PainManagementProxy(PainManagementProxy.class.getName(), context);
			PainRecord filter = proxy.getFilter();
			// The filter may be absent and is then skipped.
			if (filter != null && filter.getUpdateDate() >= lastSync)
				sendPreferences(parser, parser.filterSettingToJSON(filter, token, JSONParser.MODE_USER_PREFERENCES));
			PainRecord overlay = proxy.getOverlay();
			// An overlay with id 0 or less is not a stored one and is not sent.
			if (overlay.id > 0 && overlay.getUpdateDate() >= lastSync)
				sendPreferences(parser, parser.overlaySettingToJSON(overlay, token, JSONParser.MODE_USER_PREFERENCES));

			JSONObject request = new JSONObject();
			request.put(JSONParser.SERVER_STRING_TOKEN, token);
			request.put(JSONParser.SERVER_STRING_UPDATED, lastSync);
			String response = post("sync", request);
			int code = parser.isSuccess(response);
			if (code != 0)
				throw fail(code);
			// Server data is saved only after every upload above succeeded, and the mark is
			// advanced after the save.
			parser.jsonToAllRecords(response, context).save();
			AccountsUtil.setLastSynced(context, syncTime);
		} catch (JSONException e) {
			throw fail(ServerResponseException.NO_RESPONSE);
		}
	}

	/**
	 * One preferences post per changed item; the first failure stops the whole sync.
	 */
	private void sendPreferences(JSONParser parser, JSONObject preferences) throws ServerResponseException {
		int code = parser.isSuccess(post("preferences", preferences));
		if (code != 0)
			throw fail(code);
	}

	public UserProfile getUserProfile(String token) throws ServerResponseException {
		try {
			JSONObject request = new JSONObject();
			request.put(JSONParser.SERVER_STRING_TOKEN, token);
			// The result object is turned back into text because the parser reads a string.
			return JSONParser.userProfileFromJson(getResult(post("profile", request)).toString());
		} catch (JSONException e) {
			throw fail(ServerResponseException.NO_RESPONSE);
		}
	}

	public boolean updateUserProfile(String token, UserProfile profile) throws ServerResponseException {
		try {
			JSONObject request = new JSONObject(JSONParser.userProfileToJson(profile));
			request.put(JSONParser.SERVER_STRING_TOKEN, token);
			// Any failure arrives as an exception, so this method only ever returns true.
			getResult(post("profile/update", request));
			return true;
		} catch (JSONException e) {
			throw fail(ServerResponseException.NO_RESPONSE);
		}
	}

	/**
	 * The credits the user has for server reports.
	 */
	public int getAvailableCredits(String token) throws ServerResponseException {
		try {
			JSONObject request = new JSONObject();
			request.put(JSONParser.SERVER_STRING_TOKEN, token);
			String response = post("credits", request);
			int code = new JSONParser(context).isSuccess(response);
			if (code != 0)
				throw fail(code);
			return new JSONParser(context).jsonToAvailableCredits(response);
		} catch (JSONException e) {
			throw fail(ServerResponseException.NO_RESPONSE);
		}
	}

	/**
	 * Asks the server to make a report of the user's records; answers the server's reply.
	 */
	public String getReportGenerate(String token, ReportData reportData, PainRecord filter) throws ServerResponseException {
		JSONParser parser = new JSONParser(context);
		String response = post("report", parser.getReportGenerateToJson(reportData, filter, token));
		int code = parser.isSuccess(response);
		if (code != 0)
			throw fail(code);
		return response;
	}

	/**
	 * The page at url; a url without a scheme is taken relative to the server's address.
	 */
	public String getHtml(String url) throws ServerResponseException {
		// Spaces are escaped because URL does not encode them. With no body, request sends a plain
		// GET.
		return request(url.replace(" ", "%20"), null);
	}

	private JSONObject getResult(String response) throws ServerResponseException, JSONException {
		int code = new JSONParser(context).isSuccess(response);
		if (code != 0)
			throw fail(code);
		return new JSONObject(response).getJSONObject(JSONParser.SERVER_STRING_RESULT);
	}

	/**
	 * A null body, for example from a JSON builder that could not build one, fails as BAD_REQUEST
	 * without any network call.
	 */
	private String post(String path, JSONObject body) throws ServerResponseException {
		if (body == null)
			throw fail(ServerResponseException.BAD_REQUEST);
		return request(path, body.toString());
	}

	private String request(String path, String body) throws ServerResponseException {
		HttpURLConnection connection = null;
		try {
			// The path is resolved against the configured address with java.net.URL rules: a
			// relative path joins the base, and a path with its own scheme replaces the base
			// entirely.
			URL url = new URL(new URL(ManageMyPainHelper.getInstance().getProperty("server_url")), path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (body != null) {
				// Turning on output makes HttpURLConnection send a POST. The body is encoded in
				// UTF-8 to match the declared charset.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// For status 400 and above the error stream is read, so the server's JSON error body
			// still reaches isSuccess. That stream can be null, which yields an empty string.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			if (in != null)
				in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "no answer from the server for " + path, e);
			throw fail(ServerResponseException.NO_RESPONSE);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw fail(code) and the
	 * compiler sees the method end. The message is recorded before the caller throws.
	 */
	private ServerResponseException fail(int code) {
		ServerResponseException e = new ServerResponseException(code, context);
		error = e.getMessage();
		return e;
	}
}
