/* Stand-in for the Words in a Pic game backend (api.example, share.example): serves the levels and
 * popups of its data files, solid-colour level pictures and an in-memory user sync. Not the real server. */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	record User(String userId, long level, long coins) {}

	static Map<String, Object> levels;
	static List<Object> popups;
	static final Map<String, User> users = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (args.length != 4) {
			System.err.println("usage: java GameServer.java <keystore.p12> <password> <levels.json> <popups.json>");
			System.exit(2);
		}
		levels = (Map<String, Object>) parse(Files.readString(Path.of(args[2])));
		popups = (List<Object>) parse(Files.readString(Path.of(args[3])));
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		int port = Integer.getInteger("port", 443);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GameServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("Stand-in for the Words in a Pic game backend (not the real server): https://127.0.0.1:" + port
				+ " for api.example, share.example; languages " + levels.keySet() + ", " + popups.size() + " popups");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = form(query), f = form(body);
			log(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + f));
			switch (ex.getRequestMethod() + " " + path) {
				case "GET /get-levels.php" -> send(ex, 200, "application/json; charset=utf-8", write(levelsFrom(q.get("language"), q.getOrDefault("from", "1"))));
				case "GET /level-image.php" -> {
					Map<String, Object> level = level(q.get("language"), q.get("level"));
					if (level == null) send(ex, 404, "text/plain", "NO SUCH LEVEL");
					else send(ex, 200, "image/jpeg", image(((Number) level.get("level")).intValue()));
				}
				case "GET /get-popups.php" -> send(ex, 200, "text/plain; charset=utf-8", popups.isEmpty() ? "NONE" : write(popups));
				case "POST /sync-user.php" -> {
					String id = f.get("facebook_id") != null && !f.get("facebook_id").isEmpty() ? "fb" + f.get("facebook_id") : f.get("user_id");
					if (id == null || id.isEmpty()) {
						send(ex, 400, "text/plain", "MISSING USER");
						return;
					}
					User posted = new User(id, number(f.get("level")), number(f.get("coins")));
					User user = users.merge(id, posted, (old, now) -> now.level() >= old.level() ? now : old);
					Map<String, Object> answer = new LinkedHashMap<>();
					answer.put("user_id", user.userId());
					answer.put("level", user.level());
					answer.put("coins", user.coins());
					send(ex, 200, "application/json; charset=utf-8", write(answer));
				}
				case "POST /save-install.php", "POST /set-installation-user.php", "POST /register-gcm-token.php", "POST /unregister-gcm-token.php" -> send(ex, 200, "text/plain", "OK");
				default -> send(ex, 404, "text/plain", "NOT FOUND");
			}
		} catch (Exception e) {
			log("error: " + e);
			send(ex, 500, "text/plain", "ERROR");
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	static List<Object> levelsFrom(String language, String from) {
		long first = number(from);
		List<Object> result = new ArrayList<>();
		((List<Object>) levels.getOrDefault(language, List.of())).stream()
				.map(l -> (Map<String, Object>) l)
				.filter(l -> ((Number) l.get("level")).longValue() >= first)
				.sorted(Comparator.comparingLong(l -> ((Number) l.get("level")).longValue()))
				.limit(10)
				.forEach(l -> {
					Map<String, Object> level = new LinkedHashMap<>();
					for (String key : new String[] {"level", "word1", "word2", "word3"}) level.put(key, l.get(key));
					level.put("unlock_time", l.getOrDefault("unlock_time", 0L));
					result.add(level);
				});
		return result;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> level(String language, String number) {
		for (Object l : (List<Object>) levels.getOrDefault(language, List.of()))
			if (number != null && ((Number) ((Map<String, Object>) l).get("level")).longValue() == number(number)) return (Map<String, Object>) l;
		return null;
	}

	static byte[] image(int level) throws IOException {
		BufferedImage img = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		g.setColor(Color.getHSBColor((level * 0.381966f) % 1f, 0.65f, 0.9f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	static void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static Object parse(String s) {
		int[] p = {0};
		Object v = value(s, p);
		skip(s, p);
		if (p[0] != s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p[0]);
		return v;
	}

	static void skip(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
	}

	static Object value(String s, int[] p) {
		skip(s, p);
		char c = s.charAt(p[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			if (close(s, p, '}')) return m;
			do {
				skip(s, p);
				String key = string(s, p);
				skip(s, p);
				expect(s, p, ':');
				m.put(key, value(s, p));
			} while (next(s, p, '}'));
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			if (close(s, p, ']')) return l;
			do l.add(value(s, p)); while (next(s, p, ']'));
			return l;
		}
		if (c == '"') return string(s, p);
		for (String word : new String[] {"true", "false", "null"})
			if (s.startsWith(word, p[0])) {
				p[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = p[0];
		while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
		String n = s.substring(start, p[0]);
		if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	static boolean close(String s, int[] p, char end) {
		p[0]++;
		skip(s, p);
		if (s.charAt(p[0]) != end) return false;
		p[0]++;
		return true;
	}

	static boolean next(String s, int[] p, char end) {
		skip(s, p);
		char c = s.charAt(p[0]++);
		if (c == ',') return true;
		if (c == end) return false;
		throw new IllegalArgumentException("JSON: expected ',' or '" + end + "' at " + (p[0] - 1));
	}

	static void expect(String s, int[] p, char c) {
		if (s.charAt(p[0]++) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (p[0] - 1));
	}

	static String string(String s, int[] p) {
		expect(s, p, '"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(p[0]++)) != '"';) {
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(p[0]++);
			switch (e) {
				case 'b' -> b.append('\b');
				case 'f' -> b.append('\f');
				case 'n' -> b.append('\n');
				case 'r' -> b.append('\r');
				case 't' -> b.append('\t');
				case 'u' -> {
					b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
					p[0] += 4;
				}
				default -> b.append(e);
			}
		}
		return b.toString();
	}

	static String write(Object v) {
		if (v == null) return "null";
		if (v instanceof Number || v instanceof Boolean) return v.toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof Map<?, ?> m) {
			b.append('{');
			m.forEach((k, x) -> b.append(b.length() > 1 ? "," : "").append(write(k.toString())).append(':').append(write(x)));
			return b.append('}').toString();
		}
		if (v instanceof List<?> l) {
			b.append('[');
			l.forEach(x -> b.append(b.length() > 1 ? "," : "").append(write(x)));
			return b.append(']').toString();
		}
		b.append('"');
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
