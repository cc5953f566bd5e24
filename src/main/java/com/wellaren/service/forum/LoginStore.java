/*
 * Stores each module's login token and secret in a private SharedPreferences file, keyed by the
 * module id, so module 4's token lives under "token_4". Getters return null when nothing is
 * stored. Setters use apply, which writes to disk in the background, but the next getter sees the
 * value at once.
 */
package com.wellaren.service.forum;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumData;

/**
 * Keeps each forum's login token and secret on the device.
 */
public class LoginStore {

	private final SharedPreferences preferences;

	public LoginStore(Context context) {
		preferences = context.getSharedPreferences("forum_login", Context.MODE_PRIVATE);
	}

	public String getLoginToken(ForumData forum) {
		return preferences.getString("token_" + forum.moduleId, null);
	}

	public void setLoginToken(ForumData forum, String token) {
		preferences.edit().putString("token_" + forum.moduleId, token).apply();
	}

	public String getLoginSecret(ForumData forum) {
		return preferences.getString("secret_" + forum.moduleId, null);
	}

	public void setLoginSecret(ForumData forum, String secret) {
		preferences.edit().putString("secret_" + forum.moduleId, secret).apply();
	}
}
