/*
 * Pairs the forum's verdict with its parsed data and optional message.
 */
package com.wellaren.service.forum;

/**
 * A forum answer: success, its data, and the forum's message when it refused.
 */
public class ServiceResult<T> {
	public boolean success;
	public T data;
	public String message;
}
