/*
 * Tests the account screen that MainActivity shows for module 0 against TestForum. The tests fill
 * TestForum's answers map with a status and JSON body for each path. Its requests list records
 * each call as method, path and the token:secret it carried, or null:null without a login. Each
 * test sets the config flags, may store a login, opens the screen and waits until a card shows its
 * title and label=value rows. Taps are then checked against the starts Robolectric recorded. By
 * default /user refuses and /signout succeeds, so a test is signed out unless it stores a login.
 */
package com.wellaren.forum.statistics;

import static com.wellaren.forum.statistics.TestForum.awaitCard;
import static com.wellaren.forum.statistics.TestForum.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.itsbollywood.stars.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {

	/**
	 * A 200 answer for /user with id 7, name Asha and a file avatar; the profile test checks that
	 * this name and id reach the intent.
	 */
	private static final String ASHA = "200 {\"user_id\":\"7\",\"user_name\":\"Asha\",\"avatar_url\":\"file:///asha.png\"}";
	/**
	 * Robolectric gives each test a fresh application, so the forum manager's cached ForumData
	 * starts empty in every test.
	 */
	private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	private TestForum forum;

	@Before
	public void startForum() throws Exception {
		forum = new TestForum();
		// Signed out by default: the user request is refused until storeLogin replaces this
		// answer.
		forum.answers.put("user", "401 {\"message\":\"Not signed in\"}");
		forum.answers.put("signout", "200 {}");
	}

	@After
	public void stopForum() {
		forum.stop();
	}

	private void config(String flags) {
		// flags is the inside of a JSON object: "sign_up":"1" gives the answer 200
		// {"sign_up":"1"}, and an empty string gives 200 {}.
		forum.answers.put("config", "200 {" + flags + "}");
	}

	private void storeLogin() {
		// Module 0 is the id MainActivity's screen gets. The login must be stored before the
		// screen opens or refreshes. /user is switched to Asha at the same time, so the stored
		// login is accepted.
		ForumData forumData = app.forumManager.getForum(0);
		app.loginStore.setLoginToken(forumData, "tok");
		app.loginStore.setLoginSecret(forumData, "sec");
		forum.answers.put("user", ASHA);
	}

	private static MainActivity open() {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MenuItem search(Activity activity) {
		// Read from the options menu Robolectric captured, so visibility is whatever the screen
		// last set.
		return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
	}

	/** Fresco names the controller's image request, with its uri, in toString. */
	private static String avatar(Activity activity) {
		return String.valueOf(((SimpleDraweeView) activity.findViewById(R.id.card_account).findViewById(R.id.card_header_ico)).getController());
	}

	@Test
	public void signedOutShowsSignInAndSignUp() throws Exception {
		config("\"sign_up\":\"1\"");
		MainActivity activity = open();
		// Signed out with sign_up on, the card shows the Account title and both sign-in rows.
		awaitCard(activity, R.id.card_account, "Account", "Sign in=", "Sign up=");
		// The trailing comma ends the uri, so a resource id such as 12 cannot also match 123.
		assertTrue(avatar(activity).contains("uri=" + UriUtil.getUriForResourceId(R.drawable.default_avatar_light) + ","));
	}

	@Test
	public void signedInShowsTheUsersRows() throws Exception {
		// With messages and conversations on, a signed-in card lists those rows before Profile and
		// Sign out, under the user's name.
		MainActivity activity = signedIn("\"messages\":\"1\",\"conversations\":\"1\"", "Asha", "Messages=", "Conversations=",
				"Profile=", "Sign out=");
		assertTrue(avatar(activity).contains("uri=file:///asha.png,"));
		// The stored login reaches the forum with the user request, recorded here as tok:sec.
		assertTrue(forum.requests.contains("GET /user tok:sec"));
	}

	@Test
	public void forumCardShowsPeopleThenStatistics() throws Exception {
		// guest_people lets a signed-out user see the People row, placed above Statistics.
		config("\"guest_people\":\"1\"");
		awaitCard(open(), R.id.card_forum, "Forum", "People=", "Statistics=");
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		config("\"guest_people\":\"1\",\"sign_up\":\"1\"");
		MainActivity activity = open();
		awaitCard(activity, R.id.card_forum, "Forum", "People=", "Statistics=");
		// Statistics and People start plain activities, read from the application's shadow. Sign
		// in and Sign up start for a result with codes 3 and 7, read from the activity's shadow.
		tap(activity, "Statistics");
		assertStarted(ForumStatisticsActivity.class);
		tap(activity, "People");
		assertStarted(ForumPeopleActivity.class);
		// getNextStartedActivityForResult consumes each start, so successive calls return the
		// starts in tap order.
		ShadowActivity shadow = shadowOf(activity);
		tap(activity, "Sign in");
		ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(3, signIn.requestCode);
		tap(activity, "Sign up");
		ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
		assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		assertEquals(7, signUp.requestCode);
	}

	@Test
	public void signedInRowsOpenTheirScreens() throws Exception {
		MainActivity activity = signedIn("\"messages\":\"1\",\"conversations\":\"1\"", "Asha", "Messages=", "Conversations=",
				"Profile=", "Sign out=");
		tap(activity, "Messages");
		assertStarted(ForumMessageActivity.class);
		tap(activity, "Conversations");
		assertStarted(ForumConversationActivity.class);
		tap(activity, "Profile");
		Intent profile = assertStarted(ForumProfileActivity.class);
		// The profile intent carries the signed-in user's name and id from the /user answer, here
		// Asha and 7.
		assertEquals("Asha", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
	}

	private Intent assertStarted(Class<?> screen) {
		// The call consumes the start, so each assertStarted checks the next one; when nothing was
		// started intent is null and the next line throws.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// -1 as the default tells a missing extra apart from the expected module 0.
		assertEquals(0L, intent.getLongExtra("ARG_MODULE_ID", -1));
		return intent;
	}

	private MainActivity signedIn(String flags, String... accountCard) throws InterruptedException {
		// Stores the login and config before opening, then waits until the account card shows
		// accountCard, title first.
		storeLogin();
		config(flags);
		MainActivity activity = open();
		awaitCard(activity, R.id.card_account, accountCard);
		return activity;
	}

	private static void answerSignOut(Activity activity, int button) {
		// The tap opens a confirmation dialog; clicking a button and idling the looper runs the
		// chosen path.
		tap(activity, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signOutEndsTheSessionAndShowsSignInAgain() throws Exception {
		MainActivity activity = signedIn("", "Asha", "Profile=", "Sign out=");
		// The reload after sign out is refused, so the card returns to Sign in.
		forum.answers.put("user", "401 {}");
		answerSignOut(activity, AlertDialog.BUTTON_POSITIVE);
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
		// config goes out before the login is applied; the user load and the sign out carry
		// tok:sec, and the reload carries no login at all.
		assertEquals(Arrays.asList("GET /config null:null", "GET /user tok:sec", "POST /signout tok:sec", "GET /user null:null"),
				forum.requests);
		// Sign out clears both stored values as well as the manager's login fields.
		assertNull(app.loginStore.getLoginToken(app.forumManager.getForum(0)));
		assertNull(app.loginStore.getLoginSecret(app.forumManager.getForum(0)));
		assertFalse(app.forumManager.hasLogin());
	}

	@Test
	public void signOutInAnotherHostShowsSignInAgain() throws Exception {
		storeLogin();
		config("");
		// A plain AppCompatActivity hosts the fragment instead of MainActivity; sign out must
		// still bring the card back to Sign in there.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ForumStatisticsActivity.show(activity, new ForumAccountFragment());
		// show commits asynchronously, so the looper is idled to attach the fragment before
		// waiting on its card.
		shadowOf(Looper.getMainLooper()).idle();
		awaitCard(activity, R.id.card_account, "Asha", "Profile=", "Sign out=");
		forum.answers.put("user", "401 {}");
		answerSignOut(activity, AlertDialog.BUTTON_POSITIVE);
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
	}

	@Test
	public void noKeepsTheLoginAndAStaleProfileTapStartsNothing() throws Exception {
		MainActivity activity = signedIn("", "Asha", "Profile=", "Sign out=");
		// Answering No sends no request and leaves the card and the stored token as they were.
		answerSignOut(activity, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("tok", app.loginStore.getLoginToken(app.forumManager.getForum(0)));
		assertEquals(Arrays.asList("GET /config null:null", "GET /user tok:sec"), forum.requests);
		assertEquals(Arrays.asList("Asha", "Profile=", "Sign out="), TestForum.cardText(activity, R.id.card_account));
		// The latch keeps the forum from answering, so the sign out started next is still pending
		// when Profile is tapped.
		forum.hold = new CountDownLatch(1);
		forum.answers.put("user", "401 {}");
		answerSignOut(activity, AlertDialog.BUTTON_POSITIVE);
		tap(activity, "Profile");
		// A Profile tap during the pending sign out starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		forum.hold.countDown();
		// Releasing the latch lets the sign out and reload finish, ending on the signed-out card.
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
	}

	@Test
	public void searchOpensTheSearchScreenWithTheQuery() throws Exception {
		config("\"guest_search\":\"1\"");
		// While the first load is held back, the search item stays hidden even though guest_search
		// is on.
		forum.hold = new CountDownLatch(1);
		MainActivity activity = open();
		// A second of looper time gives the screen every chance to show the item early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(search(activity).isVisible());
		forum.hold.countDown();
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MenuItem item = search(activity);
		assertTrue(item.isVisible());
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery("songs", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("songs", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(0L, intent.getLongExtra("ARG_MODULE_ID", -1));
		// Submitting also collapses the search action view.
		assertFalse(item.isActionViewExpanded());
	}

	@Test
	public void searchNeedsGuestSearchOrASignedInUser() throws Exception {
		// guest_search "0" counts as off, so a signed-out user gets no search; a signed-in user
		// gets it even with no guest_search flag.
		config("\"guest_search\":\"0\"");
		MainActivity activity = open();
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
		assertFalse(search(activity).isVisible());
		assertTrue(search(signedIn("", "Asha", "Profile=", "Sign out=")).isVisible());
	}

	@Test
	public void refreshAndResult111ReloadBothCards() throws Exception {
		config("");
		MainActivity activity = open();
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
		// The login is stored after the first load, so only the refresh can pick it up.
		storeLogin();
		// One refresh reloads both cards: the account card turns to Asha, and the forum card gains
		// People now that the user is signed in.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		awaitCard(activity, R.id.card_account, "Asha", "Profile=", "Sign out=");
		awaitCard(activity, R.id.card_forum, "Forum", "People=", "Statistics=");
		// Clearing the cached user and refusing /user makes the state signed out before result 111
		// arrives.
		app.forumManager.getForum(0).user = null;
		forum.answers.put("user", "401 {}");
		// The account fragment is the only fragment MainActivity adds, so index 0 is it.
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, Activity.RESULT_OK, null);
		awaitCard(activity, R.id.card_account, "Account", "Sign in=");
	}

	@Test
	public void peopleRowNeedsConfigNotHiddenAndGuestAccessOrSignIn() throws Exception {
		// Four screens in turn: no config, people_hidden overriding guest_people, guest_people off
		// while signed out, and signed in with guest_people still off. Only the last shows People.
		forum.answers.remove("config");
		awaitCard(open(), R.id.card_forum, "Forum", "Statistics=");
		config("\"guest_people\":\"1\",\"people_hidden\":\"1\"");
		// Resetting the cached config makes the next screen start from no config, as the first one
		// did.
		app.forumManager.getForum(0).config = null;
		awaitCard(open(), R.id.card_forum, "Forum", "Statistics=");
		config("\"guest_people\":\"0\"");
		app.forumManager.getForum(0).config = null;
		awaitCard(open(), R.id.card_forum, "Forum", "Statistics=");
		storeLogin();
		// The cached config still has guest_people "0", so People here comes from the signed-in
		// user alone.
		awaitCard(open(), R.id.card_forum, "Forum", "People=", "Statistics=");
	}

	@Test
	public void rowsFollowTheirFlags() throws Exception {
		config("\"sign_up\":\"0\"");
		// sign_up "0" hides Sign up, leaving only Sign in.
		awaitCard(open(), R.id.card_account, "Account", "Sign in=");
		config("\"messages\":\"0\",\"conversations\":\"1\"");
		app.forumManager.getForum(0).config = null;
		storeLogin();
		// messages "0" leaves out Messages while conversations "1" keeps Conversations.
		awaitCard(open(), R.id.card_account, "Asha", "Conversations=", "Profile=", "Sign out=");
	}

	@Test
	public void aRefusedLoginLeavesTheUserSignedOut() throws Exception {
		config("");
		storeLogin();
		// Even with a stored login, a refused /user leaves the card signed out and the cached user
		// null.
		forum.answers.put("user", "401 {\"message\":\"Not signed in\"}");
		awaitCard(open(), R.id.card_account, "Account", "Sign in=");
		assertTrue(forum.requests.contains("GET /user tok:sec"));
		assertNull(app.forumManager.getForum(0).user);
	}
}
