/*
 * Stand-in for the forum server the app talks to (not part of the app's build). It answers
 * GET config, GET user, GET statistics and POST signout in JSON, every answer computed from the
 * data file, which it reads again on each request. Sessions that sign out end for as long as it runs.
 *
 * Run: java stubs/forum/ForumServer.java <port> <data file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ForumServer {

	static final String[] FLAGS = { "guest_search", "guest_people", "people_hidden", "sign_up", "messages",
			"conversations" };

	final String dataFile;
	final Set<String> endedTokens = new HashSet<>();

	ForumServer(String dataFile) {
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws IOException {
		ForumServer forum = new ForumServer(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", forum::handle);
		server.start();
		System.out.println("Forum stand-in on http://127.0.0.1:" + args[0] + "/ from " + args[1]);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Properties data = new Properties();
			try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
				data.load(reader);
			}
			String member = signedInMember(data, exchange);
			String path = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			if (path.equals("GET /config")) {
				body = config(data);
			} else if (path.equals("GET /statistics")) {
				body = statistics(data);
			} else if (path.equals("GET /user") && member != null) {
				body = "{\"user_id\":" + quote(member) + ",\"user_name\":" + quote(data.getProperty("member." + member + ".name"))
						+ ",\"avatar_url\":" + quote(data.getProperty("member." + member + ".avatar", "")) + "}";
			} else if (path.equals("POST /signout") && member != null) {
				endedTokens.add(exchange.getRequestHeaders().getFirst("X-Login-Token"));
				body = "{}";
			} else if (path.equals("GET /user") || path.equals("POST /signout")) {
				status = 401;
				body = "{\"message\":\"Not signed in\"}";
			} else {
				status = 404;
				body = "{\"message\":\"No such request: " + path + "\"}";
			}
		} catch (RuntimeException | IOException ex) {
			status = 500;
			body = "{\"message\":" + quote("The forum's data is broken: " + ex.getMessage()) + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The member whose session the request's token and secret name, while it has not signed out. */
	String signedInMember(Properties data, HttpExchange exchange) {
		String token = exchange.getRequestHeaders().getFirst("X-Login-Token");
		String secret = exchange.getRequestHeaders().getFirst("X-Login-Secret");
		if (token == null || endedTokens.contains(token))
			return null;
		for (String member : list(data, "members"))
			for (String session : list(data, "member." + member + ".sessions"))
				if (session.equals(token + ":" + secret))
					return member;
		return null;
	}

	static String config(Properties data) {
		StringBuilder json = new StringBuilder("{");
		for (String flag : FLAGS)
			json.append(json.length() > 1 ? "," : "").append(quote(flag)).append(":")
					.append(quote("1".equals(data.getProperty("config." + flag)) ? "1" : "0"));
		return json.append("}").toString();
	}

	/** Each figure is left out when the data it is counted from is. */
	String statistics(Properties data) {
		StringBuilder json = new StringBuilder("{");
		Set<String> members = new HashSet<>(list(data, "members"));
		String guestsOnline = data.getProperty("guests_online");
		int guests = guestsOnline == null ? 0 : Integer.parseInt(guestsOnline.trim());
		if (data.containsKey("threads")) {
			Set<String> authors = new HashSet<>();
			int posts = 0;
			for (String thread : list(data, "threads"))
				for (String author : list(data, "thread." + thread + ".posts")) {
					posts++;
					authors.add(author);
				}
			authors.retainAll(members);
			json.append("\"total_threads\":").append(list(data, "threads").size());
			json.append(",\"total_posts\":").append(posts);
			if (data.containsKey("members"))
				json.append(",\"active_members\":").append(authors.size());
		}
		if (data.containsKey("members")) {
			int online = 0;
			for (String member : members)
				for (String session : list(data, "member." + member + ".sessions"))
					if (!endedTokens.contains(session.split(":")[0])) {
						online++;
						break;
					}
			online += guests;
			json.append(json.length() > 1 ? "," : "").append("\"total_members\":").append(members.size());
			json.append(",\"total_online\":").append(online);
		}
		if (guestsOnline != null)
			json.append(json.length() > 1 ? "," : "").append("\"guest_online\":").append(guests);
		return json.append("}").toString();
	}

	static List<String> list(Properties data, String key) {
		List<String> items = new ArrayList<>();
		for (String item : data.getProperty(key, "").split(","))
			if (!item.trim().isEmpty())
				items.add(item.trim());
		return items;
	}

	static String quote(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
