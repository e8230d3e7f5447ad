/*
 * Concrete subclass so Gson can read a JSON array as a list of Client.
 */
package com.galvonex.resonance.model;

import java.util.ArrayList;

public class ClientsList extends ArrayList<Client> { }
