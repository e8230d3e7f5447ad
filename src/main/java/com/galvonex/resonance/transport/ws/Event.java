/*
 * Server-initiated message, recognised by having no requestId; its type picks the WSEventListener
 * method in WSClient.onEvent.
 */
package com.galvonex.resonance.transport.ws;

public class Event extends Message {
     public static final int EVENT_NEARBY_ADDED = 102;
     public static final int EVENT_NEARBY_REMOVED = 103;
     public static final int EVENT_STOP_SEARCH = 104;
}
