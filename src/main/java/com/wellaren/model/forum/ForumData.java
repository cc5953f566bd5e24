/*
 * Caches one module's state: the config flags read from the forum and the signed-in user. Each is*
 * check is false while config is null, and true only for the exact text "1", so "0", "true" or a
 * missing flag all mean off. Being signed in means only that user is set.
 */
package com.wellaren.model.forum;

/**
 * What the app knows of one forum module: its config and the signed-in user.
 */
public class ForumData {

	public final long moduleId;
	public Config config;
	public User user;

	public ForumData(long moduleId) {
		this.moduleId = moduleId;
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return config != null && "1".equals(config.guestSearchEnabled);
	}

	public boolean isPeopleHidden() {
		return config != null && "1".equals(config.peopleHidden);
	}

	public boolean isMessageEnabled() {
		return config != null && "1".equals(config.messageEnabled);
	}

	public boolean isConversationEnabled() {
		return config != null && "1".equals(config.conversationEnabled);
	}

	/** The forum's flags, each "1" or "0". */
	public static class Config {
		public String guestSearchEnabled;
		public String guestPeopleEnabled;
		public String peopleHidden;
		public String signUpEnabled;
		public String messageEnabled;
		public String conversationEnabled;
	}

	public static class User {
		public String userId;
		public String userName;
		public String avatarUrl;
	}
}
