/*
 * Tests the statistics screen that ForumStatisticsActivity shows for module 4, passed as
 * ARG_MODULE_ID in its intent. Every test answers config with an empty object and sets its own
 * statistics answer. shown waits until either the card or the empty view is visible, then returns
 * the card's title and label=value rows, or just "empty". The forum's requests list confirms how
 * many loads a screen made and whether they carried a login.
 */
package com.wellaren.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.itsbollywood.stars.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {

	/**
	 * All six figures present; 12345 and 234567 are shown with thousands commas as 12,345 and
	 * 234,567.
	 */
	private static final String ALL = "200 {\"total_threads\":12345,\"total_posts\":234567,\"total_members\":345,"
			+ "\"active_members\":45,\"total_online\":56,\"guest_online\":6}";
	private TestForum forum;

	@Before
	public void startForum() throws Exception {
		forum = new TestForum();
		forum.answers.put("config", "200 {}");
	}

	@After
	public void stopForum() {
		forum.stop();
	}

	private Activity open() {
		return Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent().putExtra("ARG_MODULE_ID", 4L)).setup().get();
	}

	/** Waits for the load, then gives the card's title and rows, or "empty" for the empty view. */
	private static List<String> shown(Activity activity) throws InterruptedException {
		View card = activity.findViewById(R.id.card_statistics_stats);
		View empty = activity.findViewById(R.id.empty);
		// card and empty are looked up before waiting, so both views must exist as soon as the
		// activity is set up.
		TestForum.await(() -> card.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE);
		return empty.getVisibility() == View.VISIBLE ? Arrays.asList("empty") : TestForum.cardText(activity, R.id.card_statistics_stats);
	}

	@Test
	public void showsTheFiguresInOrderGrouped() throws Exception {
		forum.answers.put("statistics", ALL);
		Activity activity = open();
		// The figures come in a fixed order: threads, posts, members, active members, online,
		// guests online.
		assertEquals(Arrays.asList("Statistics", "Threads=12,345", "Posts=234,567", "Members=345", "Active members=45",
				"Online=56", "Guests online=6"), shown(activity));
		// Config is loaded once, without a login, before the single statistics load.
		assertEquals(Arrays.asList("GET /config null:null", "GET /statistics null:null"), forum.requests);
	}

	@Test
	public void skipsNullFiguresAndShowsEmptyWhenAllAreNull() throws Exception {
		// A null figure and a missing one are both skipped: total_members null and total_threads
		// absent leave only Posts and Guests online.
		forum.answers.put("statistics", "200 {\"total_posts\":7,\"total_members\":null,\"guest_online\":2}");
		assertEquals(Arrays.asList("Statistics", "Posts=7", "Guests online=2"), shown(open()));
		forum.answers.put("statistics", "200 {}");
		// With no figure at all the empty view shows instead of an empty card.
		assertEquals(Arrays.asList("empty"), shown(open()));
	}

	@Test
	public void refusalShowsEmptyViewAndTheForumsMessage() throws Exception {
		forum.answers.put("statistics", "403 {\"message\":\"Members only\"}");
		assertEquals(Arrays.asList("empty"), shown(open()));
		// On refusal, here a 403, the forum's message is shown as a toast.
		assertEquals("Members only", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noToastWithoutAMessageOrWhenTheForumIsUnreachable() throws Exception {
		// An empty message gives no toast even though the answer is a refusal.
		forum.answers.put("statistics", "500 {\"message\":\"\"}");
		assertEquals(Arrays.asList("empty"), shown(open()));
		// After stop the forum cannot be reached, and that failure also ends at the empty view
		// with no toast.
		forum.stop();
		assertEquals(Arrays.asList("empty"), shown(open()));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longValuesAreCutAndATapToastsThemWhole() throws Exception {
		forum.answers.put("statistics", "200 {\"total_threads\":-123456789012345,\"total_posts\":1234567890123456}");
		Activity activity = open();
		// Thousands commas and the minus sign are kept; the 20-character threads value shows
		// whole, while the 21-character posts value is cut to its first 19 characters plus three
		// dots.
		assertEquals(Arrays.asList("Statistics", "Threads=-123,456,789,012,345", "Posts=1,234,567,890,123,4..."), shown(activity));
		TestForum.tap(activity, "Posts");
		// Tapping the Posts row toasts the full formatted value.
		assertEquals("1,234,567,890,123,456", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsWithoutASecondLoadAtOnce() throws Exception {
		forum.answers.put("statistics", ALL);
		forum.hold = new CountDownLatch(1);
		Activity activity = open();
		// getCreatedFromResId names the drawable the refresh icon was made from, here the white
		// refresh icon.
		assertEquals(R.drawable.ic_refresh_white_24dp,
				shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		// Clicked while the first load is held back; it must not send a second request.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		forum.hold.countDown();
		shown(activity);
		forum.answers.put("statistics", "200 {\"total_threads\":9}");
		// This refresh comes after the load finished, so it loads again and shows Threads=9.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		TestForum.awaitCard(activity, R.id.card_statistics_stats, "Statistics", "Threads=9");
		// Exactly two statistics requests show that the refresh during the held load added none.
		assertEquals(Arrays.asList("GET /config null:null", "GET /statistics null:null", "GET /statistics null:null"), forum.requests);
	}

	@Test
	public void activityResult111Reloads() throws Exception {
		forum.answers.put("statistics", ALL);
		ForumStatisticsActivity activity = (ForumStatisticsActivity) open();
		shown(activity);
		forum.answers.put("statistics", "200 {\"total_threads\":9}");
		// Request code 111 with RESULT_OK reloads the screen; index 0 is the statistics fragment,
		// the only one added.
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, Activity.RESULT_OK, null);
		TestForum.awaitCard(activity, R.id.card_statistics_stats, "Statistics", "Threads=9");
	}

	@Test
	public void progressShowsWhileLoadingAndFadesOut() throws Exception {
		forum.answers.put("statistics", ALL);
		forum.hold = new CountDownLatch(1);
		Activity activity = open();
		View progress = activity.findViewById(R.id.progress);
		// Visible while the held load is pending.
		assertEquals(View.VISIBLE, progress.getVisibility());
		forum.hold.countDown();
		shown(activity);
		// A second of looper time lets the fade run to its end, after which the view is GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void darkThemePicksTheDarkLayouts() throws Exception {
		((ApplicationContext) RuntimeEnvironment.getApplication()).themeManager.theme.PrimaryBgColor = "DARK";
		forum.answers.put("statistics", ALL);
		Activity activity = open();
		shown(activity);
		TextView title = activity.findViewById(R.id.card_header_title);
		// Both the card title and a row label take the dark title colour.
		assertEquals(activity.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
		assertEquals(activity.getColor(R.color.theme_dark_title), ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
	}
}
