/*
 * Stand-in for the game's online score server, for tests and local play only. It is not the
 * real service: it keeps everything in memory and forgets it when it stops.
 *
 * It speaks the protocol ScoreTask uses: a plain HTTP GET on any path with the parameters in the
 * query string (Action=RegisterUser | LoginUser | GetRankRange | SaveUserRank | GetRankVicinity |
 * GetUserRank), answered with HTTP 200 and a body of "key=value" lines, each ended by CR LF, the
 * last one included, as PropertiesParser reads them. Every answer is built from the store:
 * registered users (unique nicknames, compared case-insensitively, with passwords, UserIDs from 1)
 * and one value per game and user.
 *
 * Usage: java ScoreServer [port [gameIds]]
 *   port     TCP port on 127.0.0.1 (default 8642)
 *   gameIds  optional comma-separated list of accepted GameIds; without it any integer is accepted
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScoreServer implements HttpHandler {

	/** Rows sent in one rank list; the client shows at most 10. */
	private static final int PAGE = 10;

	private static final class User {
		final int id;
		final String nickname;
		final String password;

		User(int id, String nickname, String password) {
			this.id = id;
			this.nickname = nickname;
			this.password = password;
		}
	}

	private static final class Score {
		final User user;
		final long value;
		final long seq;

		Score(User user, long value, long seq) {
			this.user = user;
			this.value = value;
			this.seq = seq;
		}
	}

	/** Highest value first; equal values keep the earlier submission first. */
	private static final Comparator<Score> ORDER = new Comparator<Score>() {
		public int compare(Score a, Score b) {
			if (a.value != b.value) {
				return a.value > b.value ? -1 : 1;
			}
			return a.seq < b.seq ? -1 : (a.seq > b.seq ? 1 : 0);
		}
	};

	private final Object lock = new Object();
	private final Map<String, User> usersByNick = new HashMap<String, User>();
	private final Map<Integer, User> usersById = new HashMap<Integer, User>();
	private final Map<Integer, Map<Integer, Score>> scores = new HashMap<Integer, Map<Integer, Score>>();
	private final Set<Integer> gameIds;
	private int nextUserId = 1;
	private long nextSeq = 1;

	ScoreServer(Set<Integer> gameIds) {
		this.gameIds = gameIds;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		Set<Integer> ids = null;
		if (args.length > 1) {
			ids = new HashSet<Integer>();
			for (String s : args[1].split(",")) {
				ids.add(Integer.valueOf(s.trim()));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new ScoreServer(ids));
		server.start();
		System.out.println("score server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange ex) throws IOException {
		String body;
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			synchronized (lock) {
				body = answer(q);
			}
		} catch (IllegalArgumentException e) {
			// malformed percent escape
			body = line(new StringBuilder(), "STATUS", "InvalidRequest").toString();
		}
		System.out.println(ex.getRequestURI().getPath() + " " + actionOf(ex) + " -> " + body.replace("\r\n", " ").trim());
		byte[] bytes = body.getBytes("US-ASCII");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String actionOf(HttpExchange ex) {
		try {
			String a = parseQuery(ex.getRequestURI().getRawQuery()).get("Action");
			return a == null ? "-" : a;
		} catch (IllegalArgumentException e) {
			return "-";
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(decode(k), decode(v));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static StringBuilder line(StringBuilder sb, String key, Object value) {
		return sb.append(key).append('=').append(value).append("\r\n");
	}

	private static String status(String s) {
		return line(new StringBuilder(), "STATUS", s).toString();
	}

	/** Builds the reply for one request; called under the lock. */
	private String answer(Map<String, String> q) {
		String action = q.get("Action");
		if ("RegisterUser".equals(action)) {
			return register(q.get("Nickname"), q.get("Password"));
		} else if ("LoginUser".equals(action)) {
			return login(q.get("Nickname"), q.get("Password"));
		} else if ("SaveUserRank".equals(action)) {
			return saveUserRank(q);
		} else if ("GetRankRange".equals(action)) {
			return getRankRange(q);
		} else if ("GetRankVicinity".equals(action)) {
			return getRankVicinity(q);
		} else if ("GetUserRank".equals(action)) {
			return getUserRank(q);
		}
		return status("UnknownAction");
	}

	private String register(String nick, String pw) {
		if (nick == null || nick.length() == 0 || pw == null || pw.length() == 0) {
			return status("InvalidRequest");
		}
		if (usersByNick.containsKey(nick.toLowerCase())) {
			return status("NicknameAlreadyExists");
		}
		if (!carriable(nick)) {
			return status("InvalidNickname");
		}
		User u = new User(nextUserId++, nick, pw);
		usersByNick.put(nick.toLowerCase(), u);
		usersById.put(u.id, u);
		return line(new StringBuilder(status("OK")), "UserID", u.id).toString();
	}

	/**
	 * A nickname is sent back as a key of a rank list, so it must be printable ASCII without '='
	 * and must not be one of the two keys the client reads itself.
	 */
	private static boolean carriable(String nick) {
		if (nick.equals("STATUS") || nick.equals("First")) {
			return false;
		}
		for (int i = 0; i < nick.length(); i++) {
			char c = nick.charAt(i);
			if (c < 0x20 || c > 0x7e || c == '=') {
				return false;
			}
		}
		return true;
	}

	private String login(String nick, String pw) {
		User u = nick == null ? null : usersByNick.get(nick.toLowerCase());
		if (u == null) {
			return status("InvalidLogin");
		}
		if (!u.password.equals(pw)) {
			return status("InvalidPassword");
		}
		return line(new StringBuilder(status("OK")), "UserID", u.id).toString();
	}

	/** The game's score table, or null for a GameId that is not a number or not accepted. */
	private Map<Integer, Score> game(String gameId) {
		Integer id;
		try {
			id = Integer.valueOf(gameId);
		} catch (NumberFormatException e) {
			return null;
		}
		if (gameIds != null && !gameIds.contains(id)) {
			return null;
		}
		Map<Integer, Score> g = scores.get(id);
		if (g == null) {
			g = new HashMap<Integer, Score>();
			scores.put(id, g);
		}
		return g;
	}

	private User user(String userId) {
		try {
			return usersById.get(Integer.valueOf(userId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static List<Score> sorted(Map<Integer, Score> g) {
		List<Score> list = new ArrayList<Score>(g.values());
		Collections.sort(list, ORDER);
		return list;
	}

	/** STATUS=OK, First=from, then the rows [from, from+PAGE) of the sorted list. */
	private static String rankList(List<Score> list, int from) {
		StringBuilder sb = new StringBuilder(status("OK"));
		line(sb, "First", from);
		for (int i = from; i < list.size() && i < from + PAGE; i++) {
			line(sb, list.get(i).user.nickname, list.get(i).value);
		}
		return sb.toString();
	}

	private String saveUserRank(Map<String, String> q) {
		Map<Integer, Score> g = game(q.get("GameId"));
		if (g == null) {
			return status("UnknownGameId");
		}
		User u = user(q.get("UserID"));
		if (u == null) {
			return status("UnknownUserId");
		}
		long value;
		try {
			value = Long.parseLong(q.get("Rank"));
		} catch (NumberFormatException e) {
			return status("InvalidRank");
		}
		// the client reads list values back with Integer.parseInt
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			return status("InvalidRank");
		}
		g.put(u.id, new Score(u, value, nextSeq++));
		return status("OK");
	}

	private String getRankRange(Map<String, String> q) {
		Map<Integer, Score> g = game(q.get("GameId"));
		if (g == null) {
			return status("UnknownGameId");
		}
		int start;
		try {
			start = Integer.parseInt(q.get("RangeStart"));
		} catch (NumberFormatException e) {
			return status("InvalidRequest");
		}
		if (start < 0) {
			return status("InvalidRequest");
		}
		return rankList(sorted(g), start);
	}

	private String getRankVicinity(Map<String, String> q) {
		Map<Integer, Score> g = game(q.get("GameId"));
		if (g == null) {
			return status("UnknownGameId");
		}
		User u = user(q.get("UserID"));
		if (u == null) {
			return status("UnknownUserId");
		}
		Score own = g.get(u.id);
		if (own == null) {
			return status("RankNotExists");
		}
		List<Score> list = sorted(g);
		int idx = list.indexOf(own);
		int from = Math.max(0, Math.min(idx - 4, list.size() - PAGE));
		return rankList(list, from);
	}

	private String getUserRank(Map<String, String> q) {
		Map<Integer, Score> g = game(q.get("GameId"));
		if (g == null) {
			return status("UnknownGameId");
		}
		User u = user(q.get("UserID"));
		if (u == null) {
			return status("UnknownUserId");
		}
		Score own = g.get(u.id);
		if (own == null) {
			return status("RankNotExists");
		}
		return line(new StringBuilder(status("OK")), "Rank", own.value).toString();
	}
}
