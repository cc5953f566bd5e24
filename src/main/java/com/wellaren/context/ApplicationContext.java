/*
 * Creates the app-wide services once at start: Fresco first, then the theme, the forum manager and
 * the login store. They are kept in public fields that screens read from the application.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.service.forum.ForumManager;
import com.wellaren.service.forum.LoginStore;
import com.wellaren.theme.ThemeManager;
import com.itsbollywood.stars.R;

/**
 * The application: holds the theme, the forum manager and the stored logins for every screen.
 */
public class ApplicationContext extends Application {

	public ThemeManager themeManager;
	public ForumManager forumManager;
	public LoginStore loginStore;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		themeManager = new ThemeManager(this);
		// The address is used as a plain prefix that request appends paths such as "config" to, so
		// it must end with a slash.
		forumManager = new ForumManager(getString(R.string.forum_url));
		loginStore = new LoginStore(this);
	}

	@Override
	public void startActivity(Intent intent) {
		// Started from the application, not an activity, so the screen needs a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
