/*
 * Drives the real app from the command line. It can store a login for module 0, then opens
 * MainActivity and shows it. When a tap is asked for, it taps the row and follows what happened: a
 * started screen is built from its recorded intent and shown in turn, while a dialog is printed
 * and, given an answer, clicked before the first screen is shown again. All waiting and output
 * happen in show.
 */
package com.wellaren.forum.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.itsbollywood.stars.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, run by ./start and not by the tests: MainActivity under Robolectric against the forum
 * on the configured address. It prints each screen and saves it as target/<screen>.png.
 * -Dlogin=token:secret stores a login first; -Dtap=label taps that row and shows the screen it
 * opens; -Danswer=Yes|No answers the dialog it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		String login = System.getProperty("login");
		if (login != null) {
			// Module 0, because MainActivity is built without an intent extra and its account
			// screen therefore reads 0.
			ForumData forumData = app.forumManager.getForum(0);
			// The value is split at every colon: "t:s" stores t and s, "t:s:x" drops x, and a
			// value without a colon fails with ArrayIndexOutOfBoundsException.
			app.loginStore.setLoginToken(forumData, login.split(":")[0]);
			app.loginStore.setLoginSecret(forumData, login.split(":")[1]);
		}
		// setup drives the activity through create, start and resume; show then idles the looper
		// so the committed fragment attaches and loads.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(activity);
		String tap = System.getProperty("tap");
		if (tap == null)
			return;
		System.out.println("Tap: " + tap);
		TestForum.tap(activity, tap);
		// Lets the work posted by the tap run before looking for what it started.
		shadowOf(Looper.getMainLooper()).idle();
		// Plain starts are read from the application's shadow and starts for a result from the
		// activity's; a plain start wins when both are present.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		if (intent == null && forResult != null)
			intent = forResult.intent;
		// Read before the branch, but a dialog only counts when no screen was started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (intent != null) {
			System.out.println("Started: " + intent + " " + intent.getExtras());
			@SuppressWarnings("unchecked")
			Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			show(Robolectric.buildActivity(screen, intent).setup().get());
		} else if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
			String answer = System.getProperty("answer");
			if (answer != null) {
				System.out.println("Answer: " + answer);
				// Only the exact text "Yes" picks the positive button; any other answer, "yes"
				// included, presses the negative one.
				dialog.getButton(answer.equals("Yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				// Showing the same activity again overwrites its earlier picture, since the file
				// is named after the class.
				show(activity);
			}
		}
	}

	/** Waits for the screen's load, then prints what it shows and saves a picture of it. */
	private static void show(Activity activity) throws Exception {
		// Waits at most ten seconds of wall time; a screen whose progress view never hides is
		// printed as it stands when the time runs out.
		long deadline = System.currentTimeMillis() + 10000;
		View progress;
		do {
			// Each round advances the main looper by 100 ms for posted work and animations, then
			// sleeps 20 ms of real time so background threads can post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			// A screen without a progress view leaves the loop after one round.
			progress = activity.findViewById(R.id.progress);
		} while (progress != null && progress.getVisibility() != View.GONE && System.currentTimeMillis() < deadline);
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name + " (" + activity.getTitle() + ")");
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder items = new StringBuilder("Action bar:");
		// menu is null when the activity has no options menu, which the loop condition covers;
		// hidden items are left out.
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				items.append(" [").append(menu.getItem(i).getTitle()).append("]");
		System.out.println(items);
		// Only these three cards are printed, and only when visible.
		for (int id : new int[] { R.id.card_account, R.id.card_forum, R.id.card_statistics_stats }) {
			View card = activity.findViewById(id);
			if (card != null && card.getVisibility() == View.VISIBLE)
				System.out.println("Card: " + TestForum.cardText(activity, id));
		}
		View empty = activity.findViewById(R.id.empty);
		if (empty != null && empty.getVisibility() == View.VISIBLE)
			System.out.println("Empty view: " + ((TextView) empty).getText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		View root = activity.getWindow().getDecorView();
		// The picture has the decor view's laid-out size; the NATIVE graphics mode on the class is
		// what makes draw paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/" + name + ".png");
	}
}
