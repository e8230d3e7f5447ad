/*
 * Empty success result delivered for requests answered by a done response.
 */
package com.galvonex.resonance.transport;

import java.io.Serializable;

public class Done implements Serializable { }
