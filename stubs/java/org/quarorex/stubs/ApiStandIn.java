/*
 * Stand-in in stubs/ for the image board's web API and its media (image and thumbnail) hosts,
 * which cannot be reached from here. It serves what the classes in org.quarorex.api call, working
 * on the data it is given (no canned answers). Only the JDK's HttpServer and json-smart are used.
 *
 * Routing. The app's network layer turns every http(s)://HOST/PATH?QUERY into
 * BASE/HOST/PATH?QUERY, so the first path segment is the original host name (any name is
 * accepted). When the rest of the path starts with /api/ it is an API call, otherwise it names a
 * media file: the file at MEDIA_DIR + rest is sent with Content-Length and a content type guessed
 * from its name, or 404 when it is missing or would lie outside MEDIA_DIR.
 *
 * Data file (JSON, UTF-8):
 *   {"users":[{"name":"..","password":"..","mark":1}, ...],
 *    "posts":[{"id":1,"promoted":0,"created":1700000000,"flags":1,
 *              "image":"img/p01.png","thumb":"thumb/p01.png","source":"","user":"..",
 *              "up":10,"down":2,"title":"..",
 *              "tags":[{"tag":"cat","confidence":0.9}],
 *              "comments":[{"id":1,"parent":0,"name":"..","content":"..","created":1700000600,
 *                           "up":1,"down":0}]}, ...]}
 *   flags: 1 sfw, 2 nsfw, 4 nsfl. promoted: the promoted id, 0 (or absent) when not promoted.
 *   image and thumb are paths relative to MEDIA_DIR. created is in seconds. title is optional;
 *   source, up, down, tags and comments may be left out. Comment ids are unique over all posts.
 *   A user's or commenter's mark comes from the users list (0 for names not in it).
 *
 * API (form-encoded POST bodies, URL-decoded parameters, JSON answers):
 *   GET  /api/items/get   flags, promoted (1: promoted posts only, keyed by promoted id; otherwise
 *                         all posts keyed by id), older (key below), tags or likes (user name);
 *                         newest first, 24 a page -> {"atEnd":..,"items":[..]}
 *   GET  /api/items/info  itemId -> {"tags":[..],"comments":[..]}
 *   POST /api/user/login  name, password -> {"success":..}; on success a cookie
 *                         me=<URL-encoded {"n":name,"id":session id of 32 hex chars}>
 *   POST /api/user/logout, /api/user/logout.json  ends the session of the cookie or of form id
 *   GET  /api/user/sync   the logged-in user's vote log {"log":[id, action, ...]}
 *   POST /api/items/vote, /api/comments/vote, /api/comments/post, /api/tags/add
 *                         need a live session (cookie me=, or a plain header "me") and
 *                         _nonce = the first 16 chars of its session id, else 403.
 * Votes, comments, tags and sessions live in memory only; the data file is never written.
 * Every request is appended to the public list requests as "METHOD rawpath?rawquery", for
 * example "GET /img.host/img/p01.png".
 *
 * Run: java org.quarorex.stubs.ApiStandIn DATA_JSON MEDIA_DIR [PORT]   (port 8080 by default)
 */
package org.quarorex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

/**
 * Keeps the parsed data in id-keyed maps and serves each request from a pool of daemon threads on
 * 127.0.0.1. handle records the request, drops the host segment and passes the rest to media or to
 * api, which checks the route against a fixed list before reading parameters, then runs the
 * matching handler while holding lock. Handlers throw Refusal for an error status, and any other
 * exception becomes a 500. Reported vote counts are the loaded values plus every user's stored
 * vote, and the write endpoints pass through authorised, so login must come first to get the
 * session id whose first 16 characters are the _nonce.
 */
public class ApiStandIn {

	/** Posts per feed page. */
	private static final int PAGE_SIZE = 24;

	/** Every request received, in order, as "METHOD rawpath?rawquery". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File mediaRoot;
	private final SecureRandom random = new SecureRandom();

	/** Guards all state below, the server fields included. */
	private final Object lock = new Object();
	/** Users by lower-case name. */
	private final Map<String, User> users = new LinkedHashMap<>();
	/** Posts by id. */
	private final TreeMap<Integer, Post> posts = new TreeMap<>();
	/** Comments of all posts by id. */
	private final Map<Integer, Comment> comments = new HashMap<>();
	/** Live sessions: session id to lower-case user name. */
	private final Map<String, String> sessions = new HashMap<>();
	private int nextCommentId = 1;

	private HttpServer server;
	private ExecutorService executor;
	private int port = -1;

	public ApiStandIn(File dataJson, File mediaDir) {
		if (!mediaDir.isDirectory()) {
			throw new IllegalArgumentException("media folder not found: " + mediaDir);
		}
		try {
			mediaRoot = mediaDir.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("bad media folder: " + mediaDir, e);
		}
		Object parsed;
		try (Reader reader = new InputStreamReader(Files.newInputStream(dataJson.toPath()), StandardCharsets.UTF_8)) {
			parsed = new JSONParser(JSONParser.MODE_RFC4627).parse(reader);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read data file " + dataJson + ": " + e.getMessage(), e);
		}
		if (!(parsed instanceof JSONObject)) {
			throw new IllegalArgumentException("data file is not a JSON object: " + dataJson);
		}
		load((JSONObject) parsed);
	}

	// ---------------------------------------------------------------- life cycle

	/** Starts serving on 127.0.0.1 at the given port (0: a free one) and returns the port. */
	public int start(int port) {
		synchronized (lock) {
			if (server != null) {
				throw new IllegalStateException("already started on port " + this.port);
			}
			HttpServer created;
			try {
				created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			} catch (IOException e) {
				throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
			}
			ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "api-stand-in");
				thread.setDaemon(true);
				return thread;
			});
			created.createContext("/", this::handle);
			created.setExecutor(pool);
			created.start();
			server = created;
			executor = pool;
			this.port = created.getAddress().getPort();
			return this.port;
		}
	}

	public void stop() {
		HttpServer running;
		ExecutorService pool;
		synchronized (lock) {
			running = server;
			pool = executor;
			server = null;
			executor = null;
		}
		if (running != null) {
			running.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** "http://127.0.0.1:PORT" of the last start. */
	public String base() {
		synchronized (lock) {
			if (port < 0) {
				throw new IllegalStateException("not started");
			}
			return "http://127.0.0.1:" + port;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || args.length > 3) {
			System.err.println("usage: ApiStandIn DATA_JSON MEDIA_DIR [PORT]");
			System.exit(2);
		}
		int port = args.length == 3 ? Integer.parseInt(args[2]) : 8080;
		ApiStandIn standIn = new ApiStandIn(new File(args[0]), new File(args[1]));
		standIn.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println(standIn.base());
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- data

	private static final class User {
		final String name;
		final String password;
		final int mark;
		/** Current item votes (-1, 1, 2; 0 is not kept) and comment votes (-1, 1). */
		final Map<Integer, Integer> itemVotes = new HashMap<>();
		final Map<Integer, Integer> commentVotes = new HashMap<>();
		/** Sync log: id, action, id, action, ... */
		final List<Integer> log = new ArrayList<>();

		User(String name, String password, int mark) {
			this.name = name;
			this.password = password;
			this.mark = mark;
		}
	}

	private static final class Tag {
		final String tag;
		final double confidence;

		Tag(String tag, double confidence) {
			this.tag = tag;
			this.confidence = confidence;
		}
	}

	private static final class Comment {
		final int id;
		final int parent;
		final int postId;
		final String name;
		final String content;
		final int created;
		final int up;
		final int down;

		Comment(int id, int parent, int postId, String name, String content, int created, int up, int down) {
			this.id = id;
			this.parent = parent;
			this.postId = postId;
			this.name = name;
			this.content = content;
			this.created = created;
			this.up = up;
			this.down = down;
		}
	}

	private static final class Post {
		int id;
		int promoted;
		int created;
		int flags;
		String image;
		String thumb;
		String source;
		String user;
		int up;
		int down;
		String title;
		final List<Tag> tags = new ArrayList<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private void load(JSONObject data) {
		for (Object o : array(data, "users")) {
			JSONObject u = object(o, "user");
			String name = string(u, "name", true);
			String key = lower(name);
			if (users.containsKey(key)) {
				throw new IllegalArgumentException("duplicate user: " + name);
			}
			users.put(key, new User(name, string(u, "password", true), integer(u, "mark", 0)));
		}
		int maxCommentId = 0;
		for (Object o : array(data, "posts")) {
			JSONObject p = object(o, "post");
			Post post = new Post();
			post.id = integer(p, "id", null);
			post.promoted = integer(p, "promoted", 0);
			post.created = integer(p, "created", null);
			post.flags = integer(p, "flags", null);
			post.image = string(p, "image", true);
			post.thumb = string(p, "thumb", true);
			post.source = string(p, "source", false);
			if (post.source == null) {
				post.source = "";
			}
			post.user = string(p, "user", true);
			post.up = integer(p, "up", 0);
			post.down = integer(p, "down", 0);
			post.title = string(p, "title", false);
			if (posts.put(post.id, post) != null) {
				throw new IllegalArgumentException("duplicate post id: " + post.id);
			}
			for (Object t : array(p, "tags")) {
				JSONObject tag = object(t, "tag");
				Object confidence = tag.get("confidence");
				post.tags.add(new Tag(string(tag, "tag", true),
						confidence instanceof Number ? ((Number) confidence).doubleValue() : 0.5));
			}
			for (Object c : array(p, "comments")) {
				JSONObject cj = object(c, "comment");
				Comment comment = new Comment(integer(cj, "id", null), integer(cj, "parent", 0), post.id,
						string(cj, "name", true), string(cj, "content", true), integer(cj, "created", post.created),
						integer(cj, "up", 0), integer(cj, "down", 0));
				if (comments.put(comment.id, comment) != null) {
					throw new IllegalArgumentException("duplicate comment id: " + comment.id);
				}
				post.comments.add(comment);
				maxCommentId = Math.max(maxCommentId, comment.id);
			}
		}
		nextCommentId = maxCommentId + 1;
		Set<Integer> promotedIds = new HashSet<>();
		for (Post post : posts.values()) {
			if (post.promoted > 0 && !promotedIds.add(post.promoted)) {
				throw new IllegalArgumentException("duplicate promoted id: " + post.promoted);
			}
		}
	}

	private static JSONArray array(JSONObject object, String key) {
		Object value = object.get(key);
		if (value == null) {
			return new JSONArray();
		}
		if (!(value instanceof JSONArray)) {
			throw new IllegalArgumentException("\"" + key + "\" is not an array");
		}
		return (JSONArray) value;
	}

	private static JSONObject object(Object value, String what) {
		if (!(value instanceof JSONObject)) {
			throw new IllegalArgumentException("a " + what + " is not a JSON object: " + value);
		}
		return (JSONObject) value;
	}

	private static String string(JSONObject object, String key, boolean required) {
		Object value = object.get(key);
		if (value == null) {
			if (required) {
				throw new IllegalArgumentException("\"" + key + "\" missing in " + object);
			}
			return null;
		}
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("\"" + key + "\" is not a string in " + object);
		}
		return (String) value;
	}

	private static int integer(JSONObject object, String key, Integer fallback) {
		Object value = object.get(key);
		if (value == null) {
			if (fallback == null) {
				throw new IllegalArgumentException("\"" + key + "\" missing in " + object);
			}
			return fallback;
		}
		if (!(value instanceof Number)) {
			throw new IllegalArgumentException("\"" + key + "\" is not a number in " + object);
		}
		return ((Number) value).intValue();
	}

	private static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** Quotes every key and string but leaves "/" unescaped (json-smart's flag turns that escape off). */
	private static final JSONStyle STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);

	private static final class Reply {
		final int status;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, Object json) {
			this.status = status;
			this.body = JSONValue.toJSONString(json, STYLE);
		}
	}

	private static Reply ok(Object json) {
		return new Reply(200, json);
	}

	private static Reply error(int status, String message) {
		JSONObject json = new JSONObject();
		json.put("error", message);
		return new Reply(status, json);
	}

	/** Thrown inside request handling to answer with an error status. */
	private static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final int status;

		Refusal(int status, String message) {
			super(message, null, false, false);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String rawPath = exchange.getRequestURI().getRawPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			requests.add(method + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));

			int slash = rawPath.indexOf('/', 1);
			String rest = slash < 0 ? "" : rawPath.substring(slash);
			if (rest.startsWith("/api/")) {
				Reply reply;
				try {
					reply = api(exchange, method, rest, rawQuery);
				} catch (Refusal refusal) {
					reply = error(refusal.status, refusal.getMessage());
				}
				send(exchange, reply);
			} else {
				media(exchange, method, rest);
			}
		} catch (Exception e) {
			try {
				send(exchange, error(500, String.valueOf(e)));
			} catch (Exception ignored) {
				// headers were already sent
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void media(HttpExchange exchange, String method, String rawRest) throws IOException {
		File file = null;
		if ("GET".equals(method) && rawRest.length() > 1) {
			try {
				String rest = URLDecoder.decode(rawRest.replace("+", "%2B"), StandardCharsets.UTF_8);
				File candidate = new File(mediaRoot, rest).getCanonicalFile();
				if (candidate.getPath().startsWith(mediaRoot.getPath() + File.separator) && candidate.isFile()
						&& candidate.canRead()) {
					file = candidate;
				}
			} catch (IllegalArgumentException | IOException e) {
				file = null;
			}
		}
		if (file == null) {
			send(exchange, error(404, "no such file"));
			return;
		}
		long length = file.length();
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
		try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
			in.transferTo(out);
		}
	}

	private static String contentType(String name) {
		String lower = lower(name);
		int dot = lower.lastIndexOf('.');
		switch (dot < 0 ? "" : lower.substring(dot + 1)) {
			case "png":
				return "image/png";
			case "gif":
				return "image/gif";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "webp":
				return "image/webp";
			case "webm":
				return "video/webm";
			case "mp4":
				return "video/mp4";
			case "json":
				return "application/json";
			case "txt":
				return "text/plain";
			default:
				return "application/octet-stream";
		}
	}

	/** Query or form parameters, URL-decoded; the first of equal names wins. */
	private static Map<String, String> parseForm(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.putIfAbsent(name, value);
			} catch (IllegalArgumentException e) {
				throw new Refusal(400, "malformed parameter: " + pair);
			}
		}
		return params;
	}

	/** The query parameters, with a POST's form body parameters taking precedence. */
	private static Map<String, String> params(HttpExchange exchange, String rawQuery) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
		}
		for (Map.Entry<String, String> entry : parseForm(rawQuery).entrySet()) {
			params.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return params;
	}

	private static Integer intParam(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The "me" values the request carries: from its Cookie headers, then from a plain "me" header. */
	private static List<String> meValues(HttpExchange exchange) {
		List<String> values = new ArrayList<>();
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String cookie : header.split("[;,]")) {
					String trimmed = cookie.trim();
					if (trimmed.startsWith("me=")) {
						values.add(unquote(trimmed.substring(3)));
					}
				}
			}
		}
		List<String> meHeaders = exchange.getRequestHeaders().get("me");
		if (meHeaders != null) {
			for (String header : meHeaders) {
				values.add(unquote(header.trim()));
			}
		}
		return values;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** The session id in a "me" value (URL-encoded JSON with "id"), or null. */
	private static String sessionIdOf(String meValue) {
		String json = meValue;
		try {
			if (!json.startsWith("{")) {
				json = URLDecoder.decode(json, StandardCharsets.UTF_8);
			}
			Object parsed = JSONValue.parse(json);
			if (parsed instanceof JSONObject) {
				Object id = ((JSONObject) parsed).get("id");
				return id instanceof String ? (String) id : null;
			}
		} catch (RuntimeException e) {
			// not a "me" value
		}
		return null;
	}

	// ---------------------------------------------------------------- API

	private Reply api(HttpExchange exchange, String method, String path, String rawQuery) throws IOException {
		String route = method + " " + path;
		switch (route) {
			case "GET /api/items/get":
			case "GET /api/items/info":
			case "POST /api/user/login":
			case "POST /api/user/logout":
			case "POST /api/user/logout.json":
			case "GET /api/user/sync":
			case "POST /api/items/vote":
			case "POST /api/comments/vote":
			case "POST /api/comments/post":
			case "POST /api/tags/add":
				break;
			default:
				return error(404, "unknown endpoint: " + route);
		}
		Map<String, String> params = params(exchange, rawQuery);
		List<String> meValues = meValues(exchange);
		synchronized (lock) {
			switch (route) {
				case "GET /api/items/get":
					return itemsGet(params);
				case "GET /api/items/info":
					return itemsInfo(params);
				case "POST /api/user/login":
					return login(params);
				case "POST /api/user/logout":
				case "POST /api/user/logout.json":
					return logout(params, meValues);
				case "GET /api/user/sync":
					return sync(meValues);
				case "POST /api/items/vote":
					return itemsVote(params, meValues);
				case "POST /api/comments/vote":
					return commentsVote(params, meValues);
				case "POST /api/comments/post":
					return commentsPost(params, meValues);
				default:
					return tagsAdd(params, meValues);
			}
		}
	}

	private int markOf(String name) {
		User user = name == null ? null : users.get(lower(name));
		return user == null ? 0 : user.mark;
	}

	private JSONObject itemJson(Post post) {
		int up = post.up;
		int down = post.down;
		for (User user : users.values()) {
			Integer vote = user.itemVotes.get(post.id);
			if (vote == null) {
				continue;
			}
			if (vote == 1 || vote == 2) {
				up++;
			} else if (vote == -1) {
				down++;
			}
		}
		JSONObject item = new JSONObject();
		item.put("id", post.id);
		item.put("promoted", post.promoted);
		item.put("created", post.created);
		item.put("image", post.image);
		item.put("thumb", post.thumb);
		item.put("source", post.source);
		item.put("user", post.user);
		item.put("mark", markOf(post.user));
		item.put("up", up);
		item.put("down", down);
		if (post.title != null) {
			item.put("title", post.title);
		}
		return item;
	}

	private JSONObject commentJson(Comment comment) {
		int up = comment.up;
		int down = comment.down;
		for (User user : users.values()) {
			Integer vote = user.commentVotes.get(comment.id);
			if (vote == null) {
				continue;
			}
			if (vote == 1) {
				up++;
			} else if (vote == -1) {
				down++;
			}
		}
		JSONObject json = new JSONObject();
		json.put("id", comment.id);
		json.put("parent", comment.parent);
		json.put("name", comment.name);
		json.put("mark", markOf(comment.name));
		json.put("content", comment.content);
		json.put("created", comment.created);
		json.put("up", up);
		json.put("down", down);
		return json;
	}

	private JSONArray tagsJson(Post post) {
		JSONArray tags = new JSONArray();
		for (Tag tag : post.tags) {
			JSONObject json = new JSONObject();
			json.put("tag", tag.tag);
			json.put("confidence", tag.confidence);
			tags.add(json);
		}
		return tags;
	}

	private JSONArray commentsJson(Post post) {
		JSONArray list = new JSONArray();
		for (Comment comment : post.comments) {
			list.add(commentJson(comment));
		}
		return list;
	}

	private Reply itemsGet(Map<String, String> params) {
		Integer flagsParam = intParam(params, "flags");
		int flags = flagsParam == null ? 1 : flagsParam;
		boolean promotedOnly = "1".equals(params.get("promoted"));
		Integer older = intParam(params, "older");
		String tag = params.get("tags");
		tag = tag == null ? null : lower(tag.trim());
		String likes = params.get("likes");

		Set<Integer> liked = null;
		if (likes != null) {
			liked = new HashSet<>();
			User user = users.get(lower(likes.trim()));
			if (user != null) {
				for (Map.Entry<Integer, Integer> vote : user.itemVotes.entrySet()) {
					if (vote.getValue() == 2) {
						liked.add(vote.getKey());
					}
				}
			}
		}

		TreeMap<Integer, Post> matches = new TreeMap<>(Collections.reverseOrder());
		for (Post post : posts.values()) {
			if ((post.flags & flags) == 0) {
				continue;
			}
			if (promotedOnly && post.promoted <= 0) {
				continue;
			}
			int key = promotedOnly ? post.promoted : post.id;
			if (older != null && key >= older) {
				continue;
			}
			if (liked != null && !liked.contains(post.id)) {
				continue;
			}
			if (tag != null && !hasTag(post, tag)) {
				continue;
			}
			matches.put(key, post);
		}

		JSONArray items = new JSONArray();
		for (Post post : matches.values()) {
			if (items.size() == PAGE_SIZE) {
				break;
			}
			items.add(itemJson(post));
		}
		JSONObject result = new JSONObject();
		result.put("atEnd", matches.size() <= PAGE_SIZE);
		result.put("items", items);
		return ok(result);
	}

	private static boolean hasTag(Post post, String lowerTag) {
		for (Tag tag : post.tags) {
			if (lower(tag.tag).equals(lowerTag)) {
				return true;
			}
		}
		return false;
	}

	private Post postOf(Map<String, String> params, String name) {
		Integer id = intParam(params, name);
		Post post = id == null ? null : posts.get(id);
		if (post == null) {
			throw new Refusal(404, "no such item: " + params.get(name));
		}
		return post;
	}

	private Reply itemsInfo(Map<String, String> params) {
		Post post = postOf(params, "itemId");
		JSONObject result = new JSONObject();
		result.put("tags", tagsJson(post));
		result.put("comments", commentsJson(post));
		return ok(result);
	}

	private Reply login(Map<String, String> params) {
		String name = params.get("name");
		String password = params.get("password");
		User user = name == null ? null : users.get(lower(name));
		JSONObject result = new JSONObject();
		if (user == null || password == null || !user.password.equals(password)) {
			result.put("success", false);
			return ok(result);
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b & 0xff));
		}
		sessions.put(id.toString(), lower(user.name));
		JSONObject me = new JSONObject();
		me.put("n", user.name);
		me.put("id", id.toString());
		result.put("success", true);
		Reply reply = ok(result);
		reply.headers.put("Set-Cookie",
				"me=" + URLEncoder.encode(me.toJSONString(), StandardCharsets.UTF_8) + "; Path=/");
		return reply;
	}

	private Reply logout(Map<String, String> params, List<String> meValues) {
		String id = params.get("id");
		if (id != null) {
			String fromMe = sessionIdOf(id);
			sessions.remove(fromMe != null ? fromMe : id);
		}
		for (String value : meValues) {
			String sessionId = sessionIdOf(value);
			if (sessionId != null) {
				sessions.remove(sessionId);
			}
		}
		JSONObject result = new JSONObject();
		result.put("success", true);
		return ok(result);
	}

	/** The session id of the request's live session, or null. */
	private String liveSession(List<String> meValues) {
		for (String value : meValues) {
			String sessionId = sessionIdOf(value);
			if (sessionId != null && sessions.containsKey(sessionId)) {
				return sessionId;
			}
		}
		return null;
	}

	private Reply sync(List<String> meValues) {
		String sessionId = liveSession(meValues);
		if (sessionId == null) {
			throw new Refusal(403, "not logged in");
		}
		JSONArray log = new JSONArray();
		log.addAll(users.get(sessions.get(sessionId)).log);
		JSONObject result = new JSONObject();
		result.put("log", log);
		return ok(result);
	}

	/** The user of a live session whose nonce matches, else a 403 refusal. */
	private User authorised(Map<String, String> params, List<String> meValues) {
		String sessionId = liveSession(meValues);
		if (sessionId == null) {
			throw new Refusal(403, "not logged in");
		}
		String nonce = params.get("_nonce");
		if (nonce == null || !nonce.equals(sessionId.substring(0, 16))) {
			throw new Refusal(403, "bad nonce");
		}
		return users.get(sessions.get(sessionId));
	}

	private static int voteParam(Map<String, String> params, int min, int max) {
		Integer vote = intParam(params, "vote");
		if (vote == null || vote < min || vote > max) {
			throw new Refusal(400, "bad vote: " + params.get("vote"));
		}
		return vote;
	}

	private static JSONObject success() {
		JSONObject result = new JSONObject();
		result.put("success", true);
		return result;
	}

	private Reply itemsVote(Map<String, String> params, List<String> meValues) {
		User user = authorised(params, meValues);
		Post post = postOf(params, "id");
		int vote = voteParam(params, -1, 2);
		if (vote == 0) {
			user.itemVotes.remove(post.id);
		} else {
			user.itemVotes.put(post.id, vote);
		}
		user.log.add(post.id);
		user.log.add(vote == 2 ? 10 : vote + 2);
		return ok(success());
	}

	private Reply commentsVote(Map<String, String> params, List<String> meValues) {
		User user = authorised(params, meValues);
		Integer id = intParam(params, "id");
		Comment comment = id == null ? null : comments.get(id);
		if (comment == null) {
			throw new Refusal(404, "no such comment: " + params.get("id"));
		}
		int vote = voteParam(params, -1, 1);
		if (vote == 0) {
			user.commentVotes.remove(comment.id);
		} else {
			user.commentVotes.put(comment.id, vote);
		}
		user.log.add(comment.id);
		user.log.add(vote + 5);
		return ok(success());
	}

	private Reply commentsPost(Map<String, String> params, List<String> meValues) {
		User user = authorised(params, meValues);
		Post post = postOf(params, "itemId");
		Integer parentParam = intParam(params, "parentId");
		int parent = parentParam == null ? 0 : parentParam;
		if (parent != 0) {
			Comment parentComment = comments.get(parent);
			if (parentComment == null || parentComment.postId != post.id) {
				throw new Refusal(404, "no such parent comment on this item: " + parent);
			}
		}
		String content = params.get("comment");
		if (content == null || content.trim().isEmpty()) {
			throw new Refusal(400, "empty comment");
		}
		Comment comment = new Comment(nextCommentId++, parent, post.id, user.name, content,
				(int) (System.currentTimeMillis() / 1000L), 0, 0);
		comments.put(comment.id, comment);
		post.comments.add(comment);
		JSONObject result = new JSONObject();
		result.put("comments", commentsJson(post));
		return ok(result);
	}

	private Reply tagsAdd(Map<String, String> params, List<String> meValues) {
		authorised(params, meValues);
		Post post = postOf(params, "itemId");
		String tags = params.get("tags");
		if (tags != null) {
			for (String part : tags.split(",")) {
				String tag = part.trim();
				if (!tag.isEmpty() && !hasTag(post, lower(tag))) {
					post.tags.add(new Tag(tag, 0.5));
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("tags", tagsJson(post));
		return ok(result);
	}
}
