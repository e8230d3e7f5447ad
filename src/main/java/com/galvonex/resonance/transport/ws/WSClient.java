/*
 * Opens a WebSocket to url with the client id and secret as headers, then exchanges JSON messages
 * over it. Each request gets a rising id, its callback is parked in pendingRequests, and a timeout
 * is posted on a Handler; a reply carrying that requestId removes and resolves the callback, while
 * the timeout fails it with ERROR_TIMED_OUT if it is still parked. Messages without a requestId
 * are events routed to WSEventListener. Socket failures go to ErrorListener, and
 * ConnectionSpeedometer is fed every send and matched reply. connect(Credentials) must come first;
 * requests made before the socket is open fail at once with ERROR_NOT_CONNECTED.
 */
package com.galvonex.resonance.transport.ws;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.galvonex.resonance.model.Client;
import com.galvonex.resonance.model.ClientsList;
import com.galvonex.resonance.model.Credentials;
import com.galvonex.resonance.model.Environment;
import com.galvonex.resonance.model.NearbyChangeEvent;
import com.galvonex.resonance.model.StopSearchEvent;
import com.galvonex.resonance.model.Time;
import com.galvonex.resonance.transport.Done;
import com.galvonex.resonance.transport.ErrorListener;
import com.galvonex.resonance.transport.ResonanceCallback;
import com.galvonex.resonance.transport.TransportError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the socket's listener, so the WebSocket library calls the onConnected,
 * onDisconnected, onTextMessage and onError overrides below.
 */
public class WSClient extends WebSocketAdapter implements WSApi {

     public final static String LOG_TAG = "Resonance.WSClient";
     public final static String HEADER_CLIENT_ID = "ClientId";
     public final static String HEADER_CLIENT_SECRET = "ClientSecret";
     /**
      * Times in milliseconds: pings every 10 s once connected, 3 s default reply wait, 4 s to open
      * the connection, and 25 s for fingerprints.
      */
     public final static int PING_INTERVAL = 10000;
     public final static int RESPONSE_TIMEOUT = 3000;
     public final static int CONNECT_TIMEOUT = 4000;
     public final static int FP_TIMEOUT = 25000;

     public final static int CRITICAL_ERROR_ALREADY_CONNECTED = 3001;

     private String url;


     /**
      * Last id handed out; it is incremented before use, so the first request gets 1, and
      * disconnect does not reset it, so ids keep rising across reconnects.
      */
     private int requestId = 0;
     private WebSocket websocket;
     /**
      * Bound to the looper of the constructing thread; request timeouts run there and take this
      * object's lock.
      */
     private Handler handler = new Handler();
     private Credentials credentials;
     private ErrorListener errorListener;
     private WSEventListener eventListener;
     private ConnectionSpeedometer speedometer = new ConnectionSpeedometer();

     private Gson gson = new GsonBuilder().create();
     /**
      * Callbacks awaiting a reply, keyed by request id. An entry leaves through exactly one of
      * reply, timeout or disconnect, each under this object's lock, so a callback is resolved at
      * most once, and disconnect drops entries without calling them.
      */
     private Map<Integer, ResonanceCallback> pendingRequests = new HashMap<Integer, ResonanceCallback>();

     public WSClient(String url) {
          this.url = url;
     }

     @Override
     public void connect(Credentials credentials) {
          // Credentials are kept because the private connect reads the header values from this
          // field.
          this.credentials = credentials;
          this.connect();
     }

     private void connect() {
          // Only an open socket is rejected; one still connecting passes this check and is
          // replaced by a new socket.
          if (websocket != null && websocket.isOpen()) {
               throw new RuntimeException("Already connected: " + websocket.hashCode());
          }

          Log.d(LOG_TAG, "Connecting " + url);
          // connectAsynchronously returns at once; success arrives later through onConnected. Only
          // errors raised while building the socket, such as a malformed url, are caught and
          // reported here as ERROR_CONNECTION_FAIL.
          try {
               websocket = new WebSocketFactory()
                         .setConnectionTimeout(CONNECT_TIMEOUT)
                         .createSocket(url)
                         .addHeader(HEADER_CLIENT_ID, this.credentials.getClientId())
                         .addHeader(HEADER_CLIENT_SECRET, this.credentials.getClientSecret())
                         .addListener(this)
                         .addExtension("permessage-deflate")
                         .connectAsynchronously();
          } catch (Exception e) {
               Log.e(LOG_TAG, "Websocket error: " + e.getMessage());
               if (errorListener != null) {
                    errorListener.onError(new TransportError(TransportError.ERROR_CONNECTION_FAIL, e.getMessage()));
               }
          }
     }

     public synchronized boolean isConnected() {
          if (websocket == null) return false;
          return websocket.isOpen();
     }

     public synchronized boolean isConnecting() {
          if (websocket == null) return false;
          return websocket.getState() == WebSocketState.CONNECTING;
     }

     @Override
     public synchronized void disconnect() {
          // Timers are cancelled and pending callbacks dropped before closing, so no request is
          // timed out or answered after disconnect.
          handler.removeCallbacksAndMessages(null);
          pendingRequests.clear();

          if (websocket == null) {
               Log.d(LOG_TAG, "Nothing to disconnect");
               return;
          }
          // Removing the listener first means onDisconnected is not delivered for this deliberate
          // close, so no ERROR_CONNECTION_FAIL is reported for it.
          websocket.removeListener(this);
          websocket.disconnect();
          speedometer.onDisconnect();
          websocket = null;
     }

     @Override
     public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
          // Keep-alive pings start only once the connection is up.
          websocket.setPingInterval(PING_INTERVAL);
          Log.d(LOG_TAG, "Websocket connected successfully: " + websocket.hashCode());
          if (eventListener != null) eventListener.onConnected();
     }

     @Override
     public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
          speedometer.onDisconnect();

          // A null client close frame means this side never sent a close, so the drop was not
          // requested here and is reported as ERROR_CONNECTION_FAIL.
          if (clientCloseFrame == null) {
               Log.d(LOG_TAG, "Websocket disconnected: " + websocket.hashCode());
               if (errorListener != null) {
                    errorListener.onError(new TransportError(TransportError.ERROR_CONNECTION_FAIL, "disconnected unusually"));
               }
          }
     }

     @Override
     public void onTextMessage(WebSocket websocket, String text) {
          // The presence of a requestId key decides the route: {"type":102,"data":{...}} goes to
          // onEvent, while {"type":100,"requestId":7,"data":{...}} resolves request 7.
          JsonObject jsonObject = gson.fromJson(text, JsonObject.class);
          JsonElement requestIdJsonElement = jsonObject.get("requestId");
          try {
               if (requestIdJsonElement == null) {
                    // System message
                    onEvent(gson.fromJson(jsonObject, Event.class));
               } else {
                    onResponse(gson.fromJson(jsonObject, Response.class));
               }
          } catch (Exception e) {
               Log.e(LOG_TAG, "Message cannot be processed: " + text + "\nError: " + e.getMessage());
          }
     }

     @Override
     public void onError(WebSocket websocket, WebSocketException e) {
          Log.e(LOG_TAG, "Websocket error: " + e.getMessage());
          // A failed socket connect sets the speed to SLOW directly, bypassing the slow-response
          // counter.
          if (e.getError() == WebSocketError.SOCKET_CONNECT_ERROR) {
               speedometer.setConnectionSpeed(ConnectionSpeedometer.ConnectionSpeed.SLOW);
          }
          if (errorListener != null) {
               errorListener.onError(new TransportError(TransportError.ERROR_CONNECTION_FAIL, e.getMessage()));
          }
     }

     @Override
     public void setMode(int mode, ResonanceCallback<Done> callback) {
          // Sent as data {"mode": mode}.
          JsonObject data = new JsonObject();
          data.addProperty("mode", mode);
          this.sendMessage(Request.REQUEST_SET_MODE, data, callback);
     }

     @Override
     public void addFingerprint(int[] fingerprint, long startTime, long endTime, int rtt, ResonanceCallback<Done> callback) {
          // Data keys are fp, stime, etime and rtt, and the longer FP_TIMEOUT replaces the default
          // reply wait.
          JsonObject data = new JsonObject();
          data.addProperty("fp", intArrayToBase64(fingerprint));
          data.addProperty("stime", startTime);
          data.addProperty("etime", endTime);
          data.addProperty("rtt", rtt);
          this.sendMessage(Request.REQUEST_ADD_FINGERPRINT, data, callback, FP_TIMEOUT);
     }

     private String intArrayToBase64(int[] array) {
          // ByteBuffer writes big-endian, so reversing each int first yields little-endian bytes:
          // 1 becomes 0x01000000 and is written as 01 00 00 00, giving 4 bytes per element.
          int[] transformedArray = new int[array.length];
          for (int i = 0; i < array.length; i++) {
               transformedArray[i] = Integer.reverseBytes(array[i]);
          }

          ByteBuffer byteBuffer = ByteBuffer.allocate(transformedArray.length * 4);
          IntBuffer intBuffer = byteBuffer.asIntBuffer();
          intBuffer.put(transformedArray);

          byte[] resultArray = byteBuffer.array();

          // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, since NO_WRAP is
          // not set.
          return Base64.encodeToString(resultArray, Base64.DEFAULT);
     }


     @Override
     public void setPayload(String payload, ResonanceCallback<Done> callback) {
          this.sendMessage(Request.REQUEST_SET_PAYLOAD, payload, callback);
     }

     @Override
     public void setEnv(Environment environment, ResonanceCallback<Done> callback) {
          // Gson turns the Environment into an object of the shape
          // {"geo":{"lat":..,"lng":..},"wifi":[..]}.
          this.sendMessage(Request.REQUEST_SET_ENVIRONMENT, environment, callback);
     }

     @Override
     public void getAllNearby(ResonanceCallback<ClientsList> callback) {
          // Sends no data; the reply is handled by the RESPONSE_ALL_NEARBY branch of onResponse.
          this.sendMessage(Request.REQUEST_GET_ALL_NEARBY, null, callback);
     }

     @Override
     public void getTime(ResonanceCallback<Time> callback) {
          this.sendMessage(Request.REQUEST_GET_TIME, null, callback);
     }

     @Override
     public void setEventListener(WSEventListener eventListener) {
          this.eventListener = eventListener;
     }

     @Override
     public void setErrorListener(ErrorListener errorListener) {
          this.errorListener = errorListener;
     }

     public void setConnectionSpeedChangedListener(ConnectionSpeedometer.SpeedChangedListener connectionSpeedChangedListener) {
          this.speedometer.setSpeedChangedListener(connectionSpeedChangedListener);
     }

     private void sendMessage(int type, Object data, ResonanceCallback callback) {
          sendMessage(type, data, callback, RESPONSE_TIMEOUT);
     }

     private synchronized void sendMessage(int type, Object data, ResonanceCallback callback, int responseTimeout) {
          // Not open, including while still connecting: the callback fails at once on the caller's
          // thread, and no id, timeout or speed check is created.
          if (websocket == null || websocket.getState() != WebSocketState.OPEN) {
               callback.onError(new TransportError(TransportError.ERROR_NOT_CONNECTED, "Cannot send message. Socket disconnected."));
               return;
          }
          requestId++;
          // The callback is registered before sending so that the entry already exists when the
          // reply is matched; id is copied into a final local because requestId keeps changing.
          pendingRequests.put(requestId, callback);
          final int id = requestId;

          Request request = new Request();
          request.data = gson.toJsonTree(data);
          request.id = requestId;
          request.type = type;
          final String json = gson.toJson(request);
          websocket.sendText(json);

          // Starts the speedometer's 1000 ms slow check, separate from the reply timeout below.
          this.speedometer.onRequestSent(request);

          handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                    synchronized (WSClient.this) {
                         // The entry is already gone if the reply arrived or disconnect cleared
                         // the map; in that case the timeout does nothing.
                         if (WSClient.this.pendingRequests.containsKey(id)) {
                              ResonanceCallback cb = WSClient.this.pendingRequests.remove(id);
                              cb.onError(new TransportError(TransportError.ERROR_TIMED_OUT, "Response timed out"));
                         }
                    }
               }
          }, responseTimeout);
     }

     /**
      * Runs on the socket callback without this object's lock; events arriving while no listener
      * is set are logged and dropped.
      */
     private void onEvent(Event event) {
          if (eventListener == null) {
               Log.d(LOG_TAG, "Cannot properly process event. eventListener is null.");
               return;
          }
          switch (event.type) {
               case Event.EVENT_NEARBY_ADDED:
                    NearbyChangeEvent nearbyAddedEvent = new NearbyChangeEvent();
                    // The data object is read by field name into a Client, for example
                    // {"clientId":"a","payload":"p"}.
                    nearbyAddedEvent.nearby = gson.fromJson(event.data, Client.class);
                    eventListener.onNearbyAddedEvent(nearbyAddedEvent);
                    break;
               case Event.EVENT_NEARBY_REMOVED:
                    NearbyChangeEvent nearbyRemovedEvent = new NearbyChangeEvent();
                    nearbyRemovedEvent.nearby = gson.fromJson(event.data, Client.class);
                    eventListener.onNearbyRemovedEvent(nearbyRemovedEvent);
                    break;
               case Event.EVENT_STOP_SEARCH:
                    eventListener.onStopSearchEvent(new StopSearchEvent());
                    break;
               default:
                    Log.d(LOG_TAG, "Unknown event type: " + event.type);
          }
     }

     private synchronized void onResponse(Response response) {
          // Replies whose request timed out, was cleared by disconnect or was already answered are
          // dropped here, so they never reach the speedometer as in-time replies.
          if (!pendingRequests.containsKey(response.requestId)) {
               Log.d(LOG_TAG, "Cannot process response. pendingRequest with id not found.");
               return;
          }
          speedometer.onResponseReceived(response);
          // Removed before the switch, so a reply of an unrecognised type only logs, and its
          // request gets no timeout either; callbacks run while this object's lock is held.
          ResonanceCallback callback = pendingRequests.remove(response.requestId);

          switch (response.type) {
               case Response.RESPONSE_TIME:
                    callback.onSuccess(gson.fromJson(response.data, Time.class));
                    break;
               case Response.RESPONSE_ALL_NEARBY:
                    // Data must be an object holding a nearby array:
                    // {"nearby":[{"clientId":"a","payload":"p"}]} yields a ClientsList with one
                    // Client.
                    JsonArray nearbyArrayJson = response.data.getAsJsonObject().getAsJsonArray("nearby");
                    callback.onSuccess(gson.fromJson(nearbyArrayJson, ClientsList.class));
                    break;
               case Response.RESPONSE_ERROR:
                    // The data object supplies code and message for the TransportError passed to
                    // the callback.
                    callback.onError(gson.fromJson(response.data, TransportError.class));
                    break;
               case Response.RESPONSE_DONE:
                    callback.onSuccess(gson.fromJson(response.data, Done.class));
                    break;
               default:
                    Log.d(LOG_TAG, "Unknown response: " + response.type);
          }
     }
}
