/*
 * Contract of the WebSocket side: connect with credentials, then issue requests whose outcome
 * arrives later through a ResonanceCallback. Server events and connection errors go to listeners
 * that are set separately, before or after connecting.
 */
package com.galvonex.resonance.transport.ws;

import com.galvonex.resonance.model.ClientsList;
import com.galvonex.resonance.model.Credentials;
import com.galvonex.resonance.model.Environment;
import com.galvonex.resonance.model.Time;
import com.galvonex.resonance.transport.Done;
import com.galvonex.resonance.transport.ErrorListener;
import com.galvonex.resonance.transport.ResonanceCallback;

public interface WSApi {
     void connect(Credentials credentials);

     void disconnect();

     void setMode(int mode, ResonanceCallback<Done> callback);

     /**
      * fingerprint is sent as little-endian Base64, and the reply is awaited for 25 s instead of
      * the default 3 s.
      */
     void addFingerprint(int[] fingerprint, long startTime, long endTime, int rtt, ResonanceCallback<Done> callback);

     /**
      * The payload string travels as a JSON string in the request's data.
      */
     void setPayload(String payload, ResonanceCallback<Done> callback);

     void setEnv(Environment environment, ResonanceCallback<Done> callback);

     /**
      * The result list is built from the nearby array inside the reply's data.
      */
     void getAllNearby(ResonanceCallback<ClientsList> callback);

     void getTime(ResonanceCallback<Time> callback);

     /**
      * Each setter keeps one listener; calling it again replaces the previous one.
      */
     void setEventListener(WSEventListener eventListener);

     void setErrorListener(ErrorListener errorListener);
}
