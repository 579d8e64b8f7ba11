// Stand-in for the app's own server, which can't be had here. Users are kept in memory.
// POST /update (id, type, text, lat, lng) stores a user, giving id -1 the next id: {"id": n}.
// POST /users (lat1, lng1, lat2, lng2) lists the users inside that box, but those of type 0.
// Start it with: java stubs/stubserver/StubServer.java PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class StubServer {
	private final Map<Long, Map<String, String>> users = new LinkedHashMap<>();
	private long nextId = 1;
	public final HttpServer http;

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/update", e -> reply(e, this::update));
		http.createContext("/users", e -> reply(e, this::users));
		http.start();
	}

	private synchronized String update(Map<String, String> user) {
		long id = Long.parseLong(user.get("id"));
		if (id == -1)
			id = nextId++;
		user.put("id", Long.toString(id));
		users.put(id, user);
		return "{\"id\":" + id + "}";
	}

	private synchronized String users(Map<String, String> box) {
		double lat1 = Double.parseDouble(box.get("lat1")), lat2 = Double.parseDouble(box.get("lat2"));
		double lng1 = Double.parseDouble(box.get("lng1")), lng2 = Double.parseDouble(box.get("lng2"));
		StringBuilder json = new StringBuilder("{\"users\":[");
		for (Map<String, String> u : users.values()) {
			double lat = Double.parseDouble(u.get("lat")), lng = Double.parseDouble(u.get("lng"));
			if (u.get("type").equals("0") || lat < Math.min(lat1, lat2) || lat > Math.max(lat1, lat2)
					|| lng < Math.min(lng1, lng2) || lng > Math.max(lng1, lng2))
				continue;
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(u.get("id"))
					.append(",\"type\":").append(u.get("type")).append(",\"lat\":").append(lat)
					.append(",\"lng\":").append(lng).append(",\"text\":\"")
					.append(u.get("text").replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return json.append("]}").toString();
	}

	private static Map<String, String> form(HttpExchange e) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** Answers with the handler's JSON, or 400 and the reason where the request is not readable. */
	private static void reply(HttpExchange e, Function<Map<String, String>, String> handler) throws IOException {
		int code = 200;
		String body;
		try {
			body = handler.apply(form(e));
		} catch (RuntimeException ex) {
			code = 400;
			body = "bad request: " + ex;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		e.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]));
		System.out.println("server stand-in on http://localhost:" + args[0]);
	}
}
