/*
 * Carries no data; its delivery alone signals a stop-search event.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class StopSearchEvent implements Serializable { }
