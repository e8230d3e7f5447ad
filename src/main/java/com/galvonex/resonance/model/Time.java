/*
 * Server time value, parsed by Gson from a time response's data.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class Time implements Serializable {
     public long time;
}
