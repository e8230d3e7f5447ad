/*
 * Stand-in for the conference server (see README), which cannot be had here. Its conferences come
 * from conferences.json; "beacon" (the hall's Resonance payload) and "ended" are the server's own
 * and never sent. REST on HTTP_PORT, as the app's RequestApi asks; the control WebSocket on
 * WS_PORT at /client/<qrCode>, which keeps each client's language and tells the clients of a
 * conference when it ends ({"wtd":"exit"}) or needs a newer app ({"wtd":"minApi","data":N}).
 */
package club.syrotor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConferenceServer {

	public static final int WS_PORT = 31720;
	public static final int HTTP_PORT = 31721;

	private final Gson gson = new Gson();
	private final Map<String, JsonObject> conferences = new LinkedHashMap<>();
	/** Each control socket's conference, and its language once the client names one. */
	private final Map<WebSocket, String> conferenceOf = new ConcurrentHashMap<>();
	private final Map<WebSocket, String> languageOf = new ConcurrentHashMap<>();
	private HttpServer http;
	private ControlSocket control;

	public ConferenceServer() {
		InputStream data = ConferenceServer.class.getResourceAsStream("/conferences.json");
		for (JsonElement conference : JsonParser.parseReader(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonArray()) {
			conferences.put(conference.getAsJsonObject().get("qrCode").getAsString(), conference.getAsJsonObject());
		}
	}

	public void start() throws IOException, InterruptedException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
		http.createContext("/conference/", this::conference);
		http.createContext("/logo/", this::logo);
		http.start();
		control = new ControlSocket();
		control.startListening();
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		control.stop(1000);
		conferenceOf.clear();
		languageOf.clear();
	}

	/** Ends the conference: it is no longer found, and its clients are told to leave. */
	public synchronized void end(String qrCode) {
		conferences.get(qrCode).addProperty("ended", true);
		tell(qrCode, "{\"wtd\":\"exit\"}");
	}

	/** Raises the API level that the conference needs, and tells its clients. */
	public synchronized void raiseMinApi(String qrCode, int minApi) {
		conferences.get(qrCode).addProperty("minApi", minApi);
		tell(qrCode, "{\"wtd\":\"minApi\",\"data\":" + minApi + "}");
	}

	/** The languages that the connected clients of a conference chose. */
	public List<String> languages(String qrCode) {
		List<String> languages = new ArrayList<>();
		for (Map.Entry<WebSocket, String> client : languageOf.entrySet()) {
			if (qrCode.equals(conferenceOf.get(client.getKey()))) languages.add(client.getValue());
		}
		return languages;
	}

	private void tell(String qrCode, String message) {
		for (Map.Entry<WebSocket, String> client : conferenceOf.entrySet()) {
			if (client.getValue().equals(qrCode)) client.getKey().send(message);
		}
	}

	private synchronized JsonObject running(String qrCode) {
		JsonObject conference = conferences.get(qrCode);
		return conference == null || conference.has("ended") ? null : conference;
	}

	/** What the app is given of a conference: all but the server's own fields. */
	private static JsonObject shown(JsonObject conference, String... fields) {
		JsonObject shown = new JsonObject();
		for (Map.Entry<String, JsonElement> field : conference.entrySet()) {
			boolean wanted = fields.length == 0 ? !field.getKey().equals("beacon") : List.of(fields).contains(field.getKey());
			if (wanted) shown.add(field.getKey(), field.getValue());
		}
		return shown;
	}

	private void conference(HttpExchange exchange) throws IOException {
		JsonElement data = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), exchange.getRequestBody());
		JsonObject body = new JsonObject();
		body.add("data", data);
		send(exchange, data == null ? 404 : 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	/** What a REST request asks for, or null when there is no such conference. */
	private synchronized JsonElement answer(String method, String[] path, InputStream body) {
		if (path.length == 3 && path[2].equals("check") && method.equals("POST")) {
			JsonArray running = new JsonArray();
			for (JsonElement code : JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
				JsonObject conference = running(code.getAsString());
				if (conference != null) running.add(shown(conference, "qrCode", "name", "lector", "logo", "minApi"));
			}
			return running;
		}
		JsonObject conference = path.length > 2 ? running(path[2]) : null;
		if (conference == null) return null;
		if (path.length == 3) return shown(conference);
		boolean beacon = path.length == 5 && path[3].equals("resonance") && conference.has("beacon")
				&& conference.get("beacon").getAsString().equals(path[4]);
		return beacon ? shown(conference) : null;
	}

	private void logo(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/logo/".length());
		InputStream image = name.endsWith(".png") ? ConferenceServer.class.getResourceAsStream("/" + name) : null;
		if (image == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "image/png", image.readAllBytes());
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private class ControlSocket extends LoopbackSocket {
		ControlSocket() {
			super(WS_PORT);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String path = handshake.getResourceDescriptor();
			String qrCode = path.startsWith("/client/") ? path.substring("/client/".length()) : "";
			if (running(qrCode) == null) {
				conn.close(CloseFrame.POLICY_VALIDATION, "no such conference");
			} else {
				conferenceOf.put(conn, qrCode);
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				JsonObject m = JsonParser.parseString(message).getAsJsonObject();
				if (m.has("wtd") && m.get("wtd").getAsString().equals("lang")) {
					languageOf.put(conn, m.get("langId").getAsString());
				}
			} catch (RuntimeException e) {
				System.err.println("ConferenceServer: unreadable message " + message);
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			conferenceOf.remove(conn);
			languageOf.remove(conn);
		}
	}
}
