/*
 * Client identity as a clientId plus an optional payload string that Gson fills from server JSON,
 * since no setter exists here.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class Client implements Serializable {
     protected String clientId;
     protected String payload;

     public Client(String clientId) {
          this.clientId = clientId;
     }

     public String getClientId() {
          return clientId;
     }

     public String getPayload() {
          return payload;
     }

     /**
      * Identity is clientId alone: payload is ignored, and a Credentials equals a plain Client
      * with the same id, matching hashCode.
      */
     @Override
     public boolean equals(Object o) {
          if (o instanceof Client) {
               return ((Client) o).getClientId().equals(clientId);
          }
          return false;
     }

     @Override
     public int hashCode() {
          return clientId.hashCode();
     }
}
