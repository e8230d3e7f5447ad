/*
 * Device and app details, serialized by Gson as the device part of a RegistrationRequest.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class Device implements Serializable {
    public String os;
    public String osVersion;
    public String hardware;
    public String appName;
    public String appVersion;
    public String language;

}
