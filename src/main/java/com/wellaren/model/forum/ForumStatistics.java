/*
 * Holds the six figures as boxed Longs, so a figure the forum left out stays null.
 */
package com.wellaren.model.forum;

/**
 * The forum's figures; a figure the forum does not give stays null.
 */
public class ForumStatistics {
	public Long totalThreads;
	public Long totalPosts;
	public Long totalMembers;
	public Long activeMembers;
	public Long totalOnline;
	public Long guestOnline;
}
