/*
 * Classifies the link as fast or slow by whether requests are answered within 1000 ms. Each
 * onRequestSent records the request id and posts a check that runs 1000 ms later; if the id is
 * still recorded then, the request counts as slow, and with a threshold of one the speed switches
 * to SLOW at once. onResponseReceived removes the id first, so the later check finds nothing, and
 * five such in-time replies in a row switch to FAST. A slow result resets the fast run and vice
 * versa, and the listener hears only real changes.
 */
package com.galvonex.resonance.transport.ws;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class ConnectionSpeedometer {

     public static final int FAST_CONNECTION_MAX_RESPONSE_TIME = 1000; //ms
     public static final int FAST_CONNECTION_COUNTER_MAX = 5; // number of consecutive fast responses
     public static final int SLOW_CONNECTION_COUNTER_MAX = 1; // number of slow responses

     private SpeedChangedListener speedChangedListener;
     /**
      * Bound to the looper of the thread that constructs this object; the delayed slow checks run
      * there.
      */
     private Handler handler = new Handler();

     private ConnectionSpeed currentSpeed = ConnectionSpeed.UNKNOWN;
     /**
      * Whichever of the reply or the delayed check removes an id first decides whether that
      * request was fast or slow; the other then gets null and does nothing.
      */
     private Map<Integer, Long> requestSendTimes = new HashMap<Integer, Long>();
     private int fastResponsesCounter = 0;
     private int slowResponsesCounter = 0;

     public void setSpeedChangedListener(SpeedChangedListener listener) {
          this.speedChangedListener = listener;
     }

     /**
      * Cancels pending slow checks only; recorded ids and both counters are left as they are.
      */
     public synchronized void onDisconnect() {
          handler.removeCallbacksAndMessages(null);
     }

     public synchronized void onRequestSent(final Request request) {
          requestSendTimes.put(request.id, SystemClock.elapsedRealtime());

          handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                    synchronized (ConnectionSpeedometer.this) {
                         Long sendTime = requestSendTimes.remove(request.id);
                         if (sendTime == null) return;

                         slowResponsesCounter++;
                         fastResponsesCounter = 0;
                         if (slowResponsesCounter ==
                                 SLOW_CONNECTION_COUNTER_MAX) {
                              slowResponsesCounter = 0;
                              setConnectionSpeed(ConnectionSpeed.SLOW);
                         }
                    }
               }
          }, FAST_CONNECTION_MAX_RESPONSE_TIME);
     }

     public synchronized void onResponseReceived(Response response) {
          // An id of 0 means the JSON had no requestId, and WSClient never assigns 0, so nothing
          // could match.
          if (response.requestId == 0) return;
          Long sendTime = requestSendTimes.remove(response.requestId);
          if (sendTime == null) return;

          fastResponsesCounter++;
          slowResponsesCounter = 0;
          // Example: five in-time replies take the counter 1, 2, 3, 4, 5, which resets it to 0 and
          // sets FAST; a slow request after the third reply would have reset it to 0 instead.
          if (fastResponsesCounter == FAST_CONNECTION_COUNTER_MAX) {
               fastResponsesCounter = 0;
               setConnectionSpeed(ConnectionSpeed.FAST);
          }
     }

     /**
      * Calls with the current speed are ignored; on a change, onConnectionSpeedChanged fires
      * before the fast or slow hook, under this object's lock when reached from the timer or
      * onResponseReceived.
      */
     void setConnectionSpeed(ConnectionSpeed connectionSpeed) {
          if (currentSpeed != connectionSpeed) {
               currentSpeed = connectionSpeed;
               if (speedChangedListener != null) {
                    speedChangedListener.onConnectionSpeedChanged(connectionSpeed);

                    if (connectionSpeed == ConnectionSpeed.FAST) {
                         speedChangedListener.onConnectionSpeedBecameFast();
                    } else if (connectionSpeed == ConnectionSpeed.SLOW) {
                         speedChangedListener.onConnectionSpeedBecameSlow();
                    }
               }
          }
     }

     public ConnectionSpeed getConnectionSpeed() {
          return currentSpeed;
     }


     public enum ConnectionSpeed {
          UNKNOWN,
          SLOW,
          FAST,
     }


     public static abstract class SpeedChangedListener {
          public void onConnectionSpeedChanged(ConnectionSpeed speed) { }
          public abstract void onConnectionSpeedBecameFast();
          public abstract void onConnectionSpeedBecameSlow();
     }

}
