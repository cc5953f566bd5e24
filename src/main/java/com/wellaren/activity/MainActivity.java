/*
 * Launches the app by putting the forum account fragment into this activity's content through
 * ForumStatisticsActivity.show. The launch intent carries no ARG_MODULE_ID, so the account screen
 * gets module 0.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.statistics.ForumAccountFragment;

/**
 * The launcher: shows the forum account screen of the module in ARG_MODULE_ID (0 when absent).
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ForumStatisticsActivity.show(this, new ForumAccountFragment());
	}

	/** Rebuilds the activity's chrome, which depends on who is signed in. */
	public void refreshDrawer() {
		supportInvalidateOptionsMenu();
	}
}
