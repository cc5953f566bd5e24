/*
 * Runs a local HTTP server on the host and port of the app's forum_url string resource, so that
 * Robolectric tests can script the forum's replies and check what the app sent. Tests fill answers
 * before the app makes its calls, read requests afterwards, and may set hold to keep requests
 * pending until the latch is counted down. The static helpers read a card's title and rows from
 * the activity, tap a row by its label and run the main looper until a card shows what is
 * expected. Each instance holds the port until stop.
 */
package com.wellaren.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.itsbollywood.stars.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * A forum for tests on the configured address: each path answers what the test set, and every
 * request is recorded as "METHOD /path token:secret".
 */
final class TestForum {

	/**
	 * Keyed by the path without its leading slash, so "user" answers GET or POST /user alike.
	 */
	final Map<String, String> answers = new ConcurrentHashMap<>();
	/**
	 * Written on the server's own thread while the test thread reads it, hence a concurrent list.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/** While set, requests wait for it before they are answered. */
	volatile CountDownLatch hold;
	private final HttpServer server;

	TestForum() throws IOException {
		URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.forum_url));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Recorded before waiting on hold, so a test can see a request that is still held; a
			// missing header shows as null, as in "GET /config null:null".
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Login-Token")
					+ ":" + exchange.getRequestHeaders().getFirst("X-Login-Secret"));
			try {
				if (hold != null)
					hold.await();
			} catch (InterruptedException ex) {
				// The flag is restored, and the request is then answered at once.
				Thread.currentThread().interrupt();
			}
			// An answer is "status body"; a path with none answers 404.
			String answer = answers.getOrDefault(path.substring(1), "404 {\"message\":\"none\"}");
			// "401 {}" gives status 401 and body "{}": the status must be exactly three digits
			// followed by one separator character.
			byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
			// HttpServer treats a length of 0 as chunked, so an empty body is sent that way.
			exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	/** A card's title, then "label=value" for each of its rows. */
	static List<String> cardText(Activity activity, int cardId) {
		ViewGroup card = activity.findViewById(cardId);
		List<String> text = new ArrayList<>();
		// Child 0 is taken as the header and every later child as a row.
		text.add(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
		for (int i = 1; i < card.getChildCount(); i++)
			text.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText() + "="
					+ ((TextView) card.getChildAt(i).findViewById(R.id.row_value)).getText());
		return text;
	}

	/** Waits until the card is shown with this title and these rows. */
	static void awaitCard(Activity activity, int cardId, String... expected) throws InterruptedException {
		View card = activity.findViewById(cardId);
		try {
			// The card is polled until it is visible and its text matches exactly.
			await(() -> card.getVisibility() == View.VISIBLE && cardText(activity, cardId).equals(Arrays.asList(expected)));
		} catch (AssertionError timedOut) {
			// On a timeout, comparing the lists gives a failure that shows both texts instead of
			// only "timed out".
			assertEquals(Arrays.asList(expected), cardText(activity, cardId));
		}
	}

	/** Taps the row with this label, as a user would. */
	static void tap(Activity activity, String label) {
		ArrayList<View> views = new ArrayList<>();
		// findViewsWithText matches any text that contains the label, ignoring case, so the loop
		// keeps only a row_label with exactly this text.
		activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views)
			if (view.getId() == R.id.row_label && ((TextView) view).getText().toString().equals(label)) {
				((View) view.getParent()).performClick();
				return;
			}
		throw new AssertionError("no row " + label);
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// Runs the tasks posted to the main looper, so results from background threads reach
			// the views; the sleep leaves those threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
