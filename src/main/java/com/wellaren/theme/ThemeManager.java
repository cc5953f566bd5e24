/*
 * Reads the primary and action bar colour strings from resources once, at construction, into one
 * public Theme that all screens share. A later change to its fields is seen by every screen that
 * reads them afterwards.
 */
package com.wellaren.theme;

import android.content.Context;

import com.itsbollywood.stars.R;

/**
 * Holds the app's theme, read from the settings resources.
 */
public class ThemeManager {

	public Theme theme = new Theme();

	public ThemeManager(Context context) {
		theme.PrimaryBgColor = context.getString(R.string.theme_primary_bg_color);
		theme.ActionBarBgColor = context.getString(R.string.theme_action_bar_bg_color);
	}

	public static class Theme {
		/** "DARK" picks the dark layouts. */
		public String PrimaryBgColor;
		/** A colour string such as "#212121". */
		public String ActionBarBgColor;
	}
}
