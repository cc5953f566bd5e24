/*
 * A title and its display text for one row of a card.
 */
package com.wellaren.model;

/**
 * One row of a statistics card.
 */
public class StatisticsItem {
	public String title;
	public String value;
}
