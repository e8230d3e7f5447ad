/*
 * Stand-in for the Resonance server (see README), which cannot be had here. Registration over HTTP
 * (POST /register) on HTTP_PORT; the search over a WebSocket on WS_PORT, which takes only
 * registered credentials (headers ClientId and ClientSecret) and answers each request as the
 * library's WSClient reads it. Clients in search mode send fingerprints; two of them whose recent
 * fingerprints, aligned in time, agree closely are nearby, and each is told of the other.
 */
package club.syrotor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ResonanceServer {

	public static final int HTTP_PORT = 31730;
	public static final int WS_PORT = 31731;

	/** Request types, answer types and error codes, as the library's transport names them. */
	static final int REQUEST_SET_MODE = 0, REQUEST_SET_PAYLOAD = 1, REQUEST_GET_ALL_NEARBY = 2, REQUEST_GET_TIME = 3,
			REQUEST_ADD_FINGERPRINT = 4, REQUEST_SET_ENVIRONMENT = 5;
	static final int RESPONSE_TIME = 100, RESPONSE_ALL_NEARBY = 101, EVENT_NEARBY_ADDED = 102,
			EVENT_NEARBY_REMOVED = 103, EVENT_STOP_SEARCH = 104, RESPONSE_ERROR = 105, RESPONSE_DONE = 106;
	static final int ERROR_UNKNOWN_MESSAGE_TYPE = 0, ERROR_CANNOT_PARSE_MESSAGE = 1;
	static final int MODE_SEARCH = 1;

	/** A hash value is one frame advance of the library's hasher: 64 samples at 8000 Hz. */
	static final int FRAME_MS = 8;
	/** Frames kept per client, frames compared, and how far two clients' clocks may differ. */
	static final int KEPT_FRAMES = 10000 / FRAME_MS, COMPARED_FRAMES = 4000 / FRAME_MS, MAX_SKEW_FRAMES = 1000 / FRAME_MS;
	/** Fewest frames in common to judge a pair, and the highest bit error rate of a nearby pair. */
	static final int MIN_COMMON_FRAMES = 100;
	static final double MAX_BIT_ERROR_RATE = 0.25;

	private static class Client {
		final String id;
		final String secret;
		WebSocket socket;
		String payload;
		int mode;
		final Map<Long, Integer> frames = new HashMap<>();
		long newestFrame = Long.MIN_VALUE;
		final Set<Client> nearby = new HashSet<>();

		Client(String id, String secret) {
			this.id = id;
			this.secret = secret;
		}

		JsonObject shown() {
			JsonObject shown = new JsonObject();
			shown.addProperty("clientId", id);
			shown.addProperty("payload", payload);
			return shown;
		}
	}

	private final Map<String, Client> clients = new HashMap<>();
	private HttpServer http;
	private SearchSocket search;

	public void start() throws IOException, InterruptedException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
		http.createContext("/register", exchange -> {
			JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			Client client = new Client(UUID.randomUUID().toString(), UUID.randomUUID().toString());
			synchronized (this) {
				clients.put(client.id, client);
			}
			JsonObject credentials = new JsonObject();
			credentials.addProperty("clientId", client.id);
			credentials.addProperty("clientSecret", client.secret);
			ConferenceServer.send(exchange, 200, "application/json", credentials.toString().getBytes(StandardCharsets.UTF_8));
		});
		http.start();
		search = new SearchSocket();
		search.startListening();
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		search.stop(1000);
	}

	/** Breaks every search socket off without a closing handshake, as a lost network does. */
	public void dropConnections() {
		for (WebSocket socket : search.getConnections()) socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
	}

	/** Ends a client's search: it hears EVENT_STOP_SEARCH and is no longer matched. */
	public synchronized void endSearch(String clientId) {
		Client client = clients.get(clientId);
		if (client == null || client.socket == null) return;
		leaveSearch(client);
		JsonObject event = new JsonObject();
		event.addProperty("type", EVENT_STOP_SEARCH);
		client.socket.send(event.toString());
	}

	private synchronized void answer(WebSocket socket, String text) {
		Client client = socket.getAttachment();
		int id = 0;
		JsonElement data;
		int type;
		try {
			JsonObject request = JsonParser.parseString(text).getAsJsonObject();
			id = request.get("id").getAsInt();
			data = request.get("data");
			switch (request.get("type").getAsInt()) {
				case REQUEST_SET_MODE:
					client.mode = data.getAsJsonObject().get("mode").getAsInt();
					if (client.mode != MODE_SEARCH) leaveSearch(client);
					type = RESPONSE_DONE;
					data = new JsonObject();
					break;
				case REQUEST_SET_PAYLOAD:
					client.payload = data.getAsString();
					type = RESPONSE_DONE;
					data = new JsonObject();
					break;
				case REQUEST_SET_ENVIRONMENT:
					type = RESPONSE_DONE;
					data = new JsonObject();
					break;
				case REQUEST_GET_TIME:
					type = RESPONSE_TIME;
					JsonObject time = new JsonObject();
					time.addProperty("time", System.currentTimeMillis());
					data = time;
					break;
				case REQUEST_GET_ALL_NEARBY:
					type = RESPONSE_ALL_NEARBY;
					JsonArray nearby = new JsonArray();
					for (Client other : client.nearby) nearby.add(other.shown());
					JsonObject all = new JsonObject();
					all.add("nearby", nearby);
					data = all;
					break;
				case REQUEST_ADD_FINGERPRINT:
					JsonObject fingerprint = data.getAsJsonObject();
					addFingerprint(client, decode(fingerprint.get("fp").getAsString()), fingerprint.get("stime").getAsLong());
					type = RESPONSE_DONE;
					data = new JsonObject();
					break;
				default:
					type = RESPONSE_ERROR;
					data = error(ERROR_UNKNOWN_MESSAGE_TYPE, "unknown message type");
			}
		} catch (RuntimeException e) {
			type = RESPONSE_ERROR;
			data = error(ERROR_CANNOT_PARSE_MESSAGE, "cannot parse message: " + e.getMessage());
		}
		JsonObject response = new JsonObject();
		response.addProperty("requestId", id);
		response.addProperty("type", type);
		response.add("data", data);
		socket.send(response.toString());
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}

	/** The library sends each value as 4 little-endian bytes, in Base64 with line breaks. */
	private static int[] decode(String fp) {
		ByteBuffer bytes = ByteBuffer.wrap(Base64.getMimeDecoder().decode(fp)).order(ByteOrder.LITTLE_ENDIAN);
		int[] values = new int[bytes.remaining() / 4];
		for (int i = 0; i < values.length; i++) values[i] = bytes.getInt();
		return values;
	}

	/**
	 * Value j of a fingerprint that starts at stime belongs to the frame that starts (j + 1)
	 * advances later (the hasher gives no value for the first frame).
	 */
	private void addFingerprint(Client client, int[] values, long stime) {
		if (client.mode != MODE_SEARCH) return;
		for (int j = 0; j < values.length; j++) {
			long frame = Math.round((stime + (j + 1) * (double) FRAME_MS) / FRAME_MS);
			client.frames.put(frame, values[j]);
			client.newestFrame = Math.max(client.newestFrame, frame);
		}
		client.frames.keySet().removeIf(frame -> frame <= client.newestFrame - KEPT_FRAMES);
		for (Client other : clients.values()) {
			if (other == client || other.socket == null || other.mode != MODE_SEARCH) continue;
			boolean near = bitErrorRate(client, other) <= MAX_BIT_ERROR_RATE;
			if (near && client.nearby.add(other)) {
				other.nearby.add(client);
				tell(client, EVENT_NEARBY_ADDED, other);
				tell(other, EVENT_NEARBY_ADDED, client);
			} else if (!near && client.nearby.remove(other)) {
				other.nearby.remove(client);
				tell(client, EVENT_NEARBY_REMOVED, other);
				tell(other, EVENT_NEARBY_REMOVED, client);
			}
		}
	}

	/**
	 * The lowest bit error rate of a's recent frames against b's, over the clock differences that
	 * are allowed; 1 when they have too few frames in common.
	 */
	private static double bitErrorRate(Client a, Client b) {
		double best = 1;
		for (int skew = -MAX_SKEW_FRAMES; skew <= MAX_SKEW_FRAMES; skew++) {
			int common = 0;
			int differing = 0;
			for (long frame = a.newestFrame - COMPARED_FRAMES; frame <= a.newestFrame; frame++) {
				Integer mine = a.frames.get(frame);
				Integer theirs = b.frames.get(frame + skew);
				if (mine == null || theirs == null) continue;
				common++;
				differing += Integer.bitCount(mine ^ theirs);
			}
			if (common >= MIN_COMMON_FRAMES) best = Math.min(best, differing / (32.0 * common));
		}
		return best;
	}

	private void leaveSearch(Client client) {
		client.frames.clear();
		client.newestFrame = Long.MIN_VALUE;
		for (Client other : client.nearby) {
			other.nearby.remove(client);
			tell(other, EVENT_NEARBY_REMOVED, client);
		}
		client.nearby.clear();
		client.mode = 0;
	}

	private static void tell(Client to, int type, Client about) {
		if (to.socket == null) return;
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		event.add("data", about.shown());
		to.socket.send(event.toString());
	}

	private class SearchSocket extends LoopbackSocket {
		SearchSocket() {
			super(WS_PORT);
		}

		@Override
		public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
			synchronized (ResonanceServer.this) {
				Client client = clients.get(request.getFieldValue("ClientId"));
				if (client == null || !client.secret.equals(request.getFieldValue("ClientSecret")))
					throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown credentials");
			}
			return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			synchronized (ResonanceServer.this) {
				Client client = clients.get(handshake.getFieldValue("ClientId"));
				client.socket = conn;
				conn.setAttachment(client);
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			answer(conn, message);
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Client client = conn.getAttachment();
			if (client == null) return;
			synchronized (ResonanceServer.this) {
				leaveSearch(client);
				if (client.socket == conn) client.socket = null;
			}
		}
	}
}
