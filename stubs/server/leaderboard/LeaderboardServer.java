/*
 * Stand-in for the game's leaderboard server at www.games-portal.example, which can't be had here.
 * It serves the two paths that the app's Leaderboard posts to, with the JDK's own HTTP server:
 *
 *   /arcade/leaderboard/index.php  form field "action": login, start, played, put and capture
 *   /arcade/community/index.php    form field "rank": the scoreboard, answered with an HTML page
 *
 * Requests and replies are JSON, AES/CBC/NoPadding-encrypted with the protocol's key and IV (as the
 * app's MyCryptString has them), space-padded and hex-encoded. Logins are checked against the
 * accounts the server was given at its start; everything else is kept in memory.
 *
 * Start by hand (port 80 needs root; the app reaches it when www.games-portal.example resolves to
 * 127.0.0.1):
 *
 *   java stubs/server/leaderboard/LeaderboardServer.java [--port N] [--accounts FILE] [user:password ...]
 *
 * FILE holds one user:password a line.
 */
package leaderboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LeaderboardServer {
	private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] IV = "e03b72dea9365fac".getBytes(StandardCharsets.ISO_8859_1);
	private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final HttpServer server;
	private final Map<String, String> accounts;
	private final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());
	/** Best score of each phrase, by user. */
	private final Map<String, Map<String, Long>> best = new HashMap<>();

	public LeaderboardServer(int port, Map<String, String> accounts) throws IOException {
		this.accounts = accounts;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/arcade/leaderboard/index.php", exchange -> reply(exchange,
				encrypt("{\"result\":\"" + handle(decrypt(form(exchange).get("action"))) + "\"}")));
		server.createContext("/arcade/community/index.php",
				exchange -> reply(exchange, rank(decrypt(form(exchange).get("rank")))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every message received on the leaderboard path, in order. */
	public List<Map<String, String>> messages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	private synchronized String handle(Map<String, String> message) {
		messages.add(message);
		String action = String.valueOf(message.get("action"));
		switch (action) {
		case "login":
			String password = accounts.get(message.get("userid"));
			return password != null && password.equals(message.get("passwd")) ? "OK" : "NOK";
		case "put":
			Map<String, Long> scores = best.computeIfAbsent(message.get("userid"), u -> new HashMap<>());
			scores.merge(message.get("phrase"), Long.parseLong(message.get("score")), Math::max);
			return "OK";
		case "start":
		case "played":
		case "capture":
			return "OK";
		default:
			return "unknown action " + action;
		}
	}

	/** Ranks each phrase sent among the best scores kept for it, highest first. */
	private synchronized String rank(Map<String, String> scoreboard) {
		StringBuilder page = new StringBuilder("<html><body><h1>Leaderboard</h1><table>"
				+ "<tr><th>Phrase</th><th>Score</th><th>Rank</th></tr>");
		for (Map.Entry<String, String> entry : scoreboard.entrySet()) {
			long score = Long.parseLong(entry.getValue());
			int rank = 1;
			int players = 0;
			for (Map<String, Long> scores : best.values()) {
				Long kept = scores.get(entry.getKey());
				if (kept != null) {
					players++;
					if (kept > score) {
						rank++;
					}
				}
			}
			page.append("<tr><td>").append(html(entry.getKey())).append("</td><td>").append(score)
					.append("</td><td>").append(rank).append(" of ").append(Math.max(players, rank))
					.append("</td></tr>");
		}
		return page.append("</table></body></html>").toString();
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(field.substring(0, eq), "ISO-8859-1"),
						URLDecoder.decode(field.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Cipher cipher(int mode) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return cipher;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A flat JSON object of strings from the hex of its padded cipher text; empty if unreadable. */
	private static Map<String, String> decrypt(String hex) {
		Map<String, String> object = new LinkedHashMap<>();
		if (hex == null || hex.length() % 32 != 0) {
			return object;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		String json;
		try {
			json = new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return object;
		}
		Matcher pair = PAIR.matcher(json);
		while (pair.find()) {
			object.put(unescape(pair.group(1)), unescape(pair.group(2)));
		}
		return object;
	}

	private static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 't': c = '\t'; break;
				case 'r': c = '\r'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u': c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16); i += 4; break;
				default: break;
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	private static String encrypt(String json) {
		StringBuilder padded = new StringBuilder(json);
		do {
			padded.append(' ');
		} while (padded.length() % 16 != 0);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(padded.toString().getBytes(StandardCharsets.ISO_8859_1))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 80;
		List<String> logins = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--accounts")) {
				logins.addAll(Files.readAllLines(Paths.get(args[++i])));
			} else {
				logins.add(args[i]);
			}
		}
		Map<String, String> accounts = new HashMap<>();
		for (String login : logins) {
			int colon = login.indexOf(':');
			if (colon > 0) {
				accounts.put(login.substring(0, colon), login.substring(colon + 1));
			}
		}
		new LeaderboardServer(port, accounts);
		System.out.println("Leaderboard stand-in on 127.0.0.1:" + port + " with " + accounts.size() + " accounts");
	}
}
