/*
 * Shows the forum statistics fragment for a module, and lends its static show to other hosts. show
 * copies the module id from the host's intent into the fragment's arguments, then adds the
 * fragment over the whole content view.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.statistics.ForumStatisticsFragment;

/**
 * Shows the statistics of the forum module in ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(this, new ForumStatisticsFragment());
	}

	/** Puts the fragment in the activity's content, with the module id from the activity's intent. */
	public static void show(AppCompatActivity activity, Fragment fragment) {
		Bundle arguments = new Bundle();
		// An intent without the extra gives 0, which is the id MainActivity's launcher intent
		// produces.
		arguments.putLong("ARG_MODULE_ID", activity.getIntent().getLongExtra("ARG_MODULE_ID", 0));
		fragment.setArguments(arguments);
		// commit is asynchronous, so the fragment attaches only when the main looper next runs;
		// callers that need it at once must idle the looper first.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}
