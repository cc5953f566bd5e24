/*
 * Every forum call goes through request, which opens one HTTP connection to the forum address plus
 * a path. It adds the login headers when both login fields are set, counts status 200 as success
 * and parses the body into a JSONObject. loadConfig and loadUser store what they read into the
 * ForumData that getForum keeps per module id. getForumStatistics returns its figures, and signOut
 * returns only whether the forum agreed. All calls block on the network.
 */
package com.wellaren.service.forum;

import com.wellaren.model.forum.ForumData;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks JSON over HTTP to the forum at the configured address and keeps one ForumData per module.
 * While it has a login, every request carries it.
 */
public class ForumManager {

	/**
	 * Requests carry a login only while both fields are non-null; setting either to null stops the
	 * headers.
	 */
	public String loginToken;
	public String loginSecret;
	private final String forumUrl;
	/**
	 * One ForumData per module id, created on first use and never removed, so all screens of a
	 * module share the same object.
	 */
	private final Map<Long, ForumData> forums = new HashMap<Long, ForumData>();

	public ForumManager(String forumUrl) {
		this.forumUrl = forumUrl;
	}

	/**
	 * synchronized so that two threads asking for a new id at the same moment still get one shared
	 * object.
	 */
	public synchronized ForumData getForum(long moduleId) {
		ForumData forum = forums.get(moduleId);
		if (forum == null) {
			forum = new ForumData(moduleId);
			forums.put(moduleId, forum);
		}
		return forum;
	}

	public boolean hasLogin() {
		return loginToken != null && loginSecret != null;
	}

	public void setLogin(String token, String secret) {
		loginToken = token;
		loginSecret = secret;
	}

	/**
	 * The config path carries no module id; moduleId only picks the ForumData that receives the
	 * flags. A refused answer leaves any earlier config in place.
	 */
	public void loadConfig(long moduleId) throws IOException, JSONException {
		ServiceResult<JSONObject> result = request("GET", "config");
		if (result.success) {
			ForumData.Config config = new ForumData.Config();
			// A null fallback keeps a missing flag null, which the ForumData checks read as off; a
			// JSON number 1 comes back as the text "1".
			config.guestSearchEnabled = result.data.optString("guest_search", null);
			config.guestPeopleEnabled = result.data.optString("guest_people", null);
			config.peopleHidden = result.data.optString("people_hidden", null);
			config.signUpEnabled = result.data.optString("sign_up", null);
			config.messageEnabled = result.data.optString("messages", null);
			config.conversationEnabled = result.data.optString("conversations", null);
			getForum(moduleId).config = config;
		}
	}

	/** The user of the current login; a refused login leaves it null. */
	public void loadUser(long moduleId) throws IOException, JSONException {
		ServiceResult<JSONObject> result = request("GET", "user");
		ForumData.User user = null;
		if (result.success) {
			user = new ForumData.User();
			user.userId = result.data.optString("user_id", null);
			user.userName = result.data.optString("user_name", null);
			user.avatarUrl = result.data.optString("avatar_url", null);
		}
		// Assigned even on refusal, so a user loaded earlier is cleared once the forum refuses the
		// login.
		getForum(moduleId).user = user;
	}

	public ServiceResult<ForumStatistics> getForumStatistics(long moduleId) throws IOException, JSONException {
		ServiceResult<JSONObject> answer = request("GET", "statistics");
		ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
		// success and message are copied whatever the outcome; data stays null unless the forum
		// answered 200.
		result.success = answer.success;
		result.message = answer.message;
		if (answer.success) {
			ForumStatistics statistics = new ForumStatistics();
			statistics.totalThreads = number(answer.data, "total_threads");
			statistics.totalPosts = number(answer.data, "total_posts");
			statistics.totalMembers = number(answer.data, "total_members");
			statistics.activeMembers = number(answer.data, "active_members");
			statistics.totalOnline = number(answer.data, "total_online");
			statistics.guestOnline = number(answer.data, "guest_online");
			result.data = statistics;
		}
		return result;
	}

	/** Ends the current login's session at the forum; true when the forum did. */
	public boolean signOut(long moduleId) {
		// Any failure, network or JSON, counts as not signed out and is only logged; loginToken
		// and loginSecret are left as they were either way.
		try {
			return request("POST", "signout").success;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	/**
	 * isNull is true both for a missing name and for a JSON null, so {"total_members":null} and {}
	 * both give null here; getLong throws for a value that cannot be read as a number.
	 */
	private static Long number(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getLong(name);
	}

	private ServiceResult<JSONObject> request(String method, String path) throws IOException, JSONException {
		// The address and path are joined as they stand, so an address ending in "/" plus "user"
		// makes user its last segment.
		HttpURLConnection connection = (HttpURLConnection) new URL(forumUrl + path).openConnection();
		try {
			connection.setRequestMethod(method);
			if (hasLogin()) {
				connection.setRequestProperty("X-Login-Token", loginToken);
				connection.setRequestProperty("X-Login-Secret", loginSecret);
			}
			ServiceResult<JSONObject> result = new ServiceResult<JSONObject>();
			// Only 200 counts as success; any other code, 201 included, is read from the error
			// stream instead.
			result.success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream body = result.success ? connection.getInputStream() : connection.getErrorStream();
			// getErrorStream can be null for a failed answer without a body. That case and a blank
			// body both become an empty JSONObject, while a body that is not JSON throws
			// JSONException.
			String text = body == null ? "" : new String(body.readAllBytes(), "UTF-8");
			result.data = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
			// null when the answer has no message, and an empty string when the forum sends "".
			result.message = result.data.optString("message", null);
			return result;
		} finally {
			// Runs on success and on every exception, so no connection outlives the call.
			connection.disconnect();
		}
	}
}
