/* Stand-in for Droid Assault's map repository server (a game's server), written from droid.Repository's requests. */
package repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An in-memory HTTP server answering droid.Repository's requests: players, maps and map revisions.
 */
public class RepositoryServer {

	/** One saved version of a map: its base-36 data and when it was saved (ms) */
	private record Revision(String data, long time) {}

	/** A map: its id, hash, owner's UUID, title and revisions (the first is revision 1) */
	private record Entry(int id, String hash, String owner, String title, List<Revision> revisions) {}

	/** The HTTP server */
	private final HttpServer server;

	/** Player names by UUID */
	private final Map<String, String> players = new HashMap<>();

	/** Maps by hash, in the order they were created */
	private final Map<String, Entry> maps = new LinkedHashMap<>();

	/**
	 * Binds the server to a port (0 picks a free one); {@link #start()} starts it.
	 * @param port The port
	 * @throws UncheckedIOException if the port cannot be bound
	 */
	public RepositoryServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
	}

	/** Starts answering requests */
	public void start() {
		server.start();
	}

	/** Stops the server at once */
	public void stop() {
		server.stop(0);
	}

	/** @return the port the server listens on */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Answers one request: the path names the script, the query (and a POSTed form) holds the parameters.
	 */
	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod())) {
				try (InputStream in = ex.getRequestBody()) {
					parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
				}
			}
			switch (ex.getRequestURI().getPath()) {
				case "/_register.php" -> register(ex, p);
				case "/_savemap.php" -> saveMap(ex, p);
				case "/_loadmap.php" -> loadMap(ex, p);
				case "/_mymaps.php" -> listMaps(ex, p.get("u"), "1".equals(p.get("av")));
				case "/_publishedmaps.php" -> listMaps(ex, null, false);
				default -> reply(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	/** _register.php?u=uuid&n=name: remembers the player's name; replies "registered" */
	private void register(HttpExchange ex, Map<String, String> p) throws IOException {
		String u = p.get("u"), n = p.get("n");
		if (empty(u) || n == null) {
			reply(ex, 400, "text/plain", "bad request");
			return;
		}
		players.put(u, n);
		reply(ex, 200, "text/plain", "registered");
	}

	/**
	 * POST _savemap.php, form u=uuid&h=hash&t=title&data=base36: replies "created" for a new map, "saved" for a new
	 * revision of an existing one, else an error line that the game shows.
	 */
	private void saveMap(HttpExchange ex, Map<String, String> p) throws IOException {
		String u = p.get("u"), h = p.get("h"), t = p.get("t"), data = p.get("data");
		if (empty(u) || empty(h) || empty(t) || empty(data) || !data.matches("[0-9a-zA-Z]+")) {
			reply(ex, 200, "text/plain", "bad request");
			return;
		}
		Entry e = maps.get(h);
		if (e != null && !e.owner().equals(u)) {
			reply(ex, 200, "text/plain", "not your map");
			return;
		}
		boolean created = e == null;
		if (created) {
			e = new Entry(maps.size() + 1, h, u, t, new ArrayList<>());
			maps.put(h, e);
		}
		e.revisions().add(new Revision(data, System.currentTimeMillis()));
		reply(ex, 200, "text/plain", created ? "created" : "saved");
	}

	/** _loadmap.php?h=hash[&rv=revision]: replies the base-36 map data (rv 0 or none: the latest); 404 if unknown */
	private void loadMap(HttpExchange ex, Map<String, String> p) throws IOException {
		Entry e = maps.get(p.get("h"));
		int rv;
		try {
			rv = p.get("rv") == null ? 0 : Integer.parseInt(p.get("rv"));
		} catch (NumberFormatException nfe) {
			reply(ex, 400, "text/plain", "bad request");
			return;
		}
		if (e == null || rv < 0 || rv > e.revisions().size()) {
			reply(ex, 404, "text/plain", "unknown map");
			return;
		}
		reply(ex, 200, "text/plain", e.revisions().get((rv == 0 ? e.revisions().size() : rv) - 1).data());
	}

	/**
	 * Replies a map list: the maps of player {@code owner} (all of them when null), each at its latest revision or,
	 * with {@code allVersions}, once per revision.
	 */
	private void listMaps(HttpExchange ex, String owner, boolean allVersions) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><maps>");
		for (Entry e : maps.values()) {
			if (owner != null && !owner.equals(e.owner())) {
				continue;
			}
			int n = e.revisions().size();
			for (int rv = allVersions ? 1 : n; rv <= n; rv++) {
				appendMap(sb, e, rv);
			}
		}
		reply(ex, 200, "text/xml; charset=UTF-8", sb.append("</maps>").toString());
	}

	/**
	 * Appends one map element with the ten children in the order Repository reads them: id, hash, title,
	 * description, date, author, revisions, likes, revision, time (seconds).
	 */
	private void appendMap(StringBuilder sb, Entry e, int rv) {
		long time = e.revisions().get(rv - 1).time();
		sb.append("<map>");
		element(sb, "id", String.valueOf(e.id()));
		element(sb, "hash", e.hash());
		element(sb, "title", e.title());
		element(sb, "description", "");
		element(sb, "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
		element(sb, "author", players.getOrDefault(e.owner(), ""));
		element(sb, "revisions", String.valueOf(e.revisions().size()));
		element(sb, "likes", "0");
		element(sb, "revision", String.valueOf(rv));
		element(sb, "time", String.valueOf(time / 1000));
		sb.append("</map>");
	}

	/** Appends {@code <name>text</name>}, escaping the text */
	private static void element(StringBuilder sb, String name, String text) {
		sb.append('<').append(name).append('>');
		sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append('>');
	}

	/** Adds the parameters of a URL-encoded query or form to {@code p} */
	private static void parse(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				} catch (IllegalArgumentException iae) {
					// A malformed escape: leave the parameter out
				}
			}
		}
	}

	/** @return true if the string is null or empty */
	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Sends a reply: the status, the content type and the body, one line ending in a newline for text */
	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = (body + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/**
	 * Runs the server until the process is killed.
	 * @param args The port (default 80)
	 */
	public static void main(String[] args) {
		RepositoryServer s = new RepositoryServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		s.start();
		System.out.println("Map repository stand-in listening on port " + s.getPort());
	}
}
