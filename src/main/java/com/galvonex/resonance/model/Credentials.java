/*
 * A Client with its secret, returned by registration and sent as WebSocket headers on connect.
 */
package com.galvonex.resonance.model;

public class Credentials extends Client {
     private String clientSecret;

     public Credentials(String clientId, String secret) {
          super(clientId);
          this.clientSecret = secret;
     }

     public String getClientSecret() {
          return clientSecret;
     }
}
