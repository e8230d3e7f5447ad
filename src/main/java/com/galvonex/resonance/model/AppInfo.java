/*
 * Application name, version, secret key and id, sent inside a RegistrationRequest when
 * registering.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class AppInfo implements Serializable {
    public String appName;
    public String appVersion;
    public String secretKey;
    public int id;
}
