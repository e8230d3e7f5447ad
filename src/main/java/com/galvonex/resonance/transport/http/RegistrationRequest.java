/*
 * Request body for /register, pairing app identity with device details under the JSON keys app and
 * device.
 */
package com.galvonex.resonance.transport.http;

import com.galvonex.resonance.model.AppInfo;
import com.galvonex.resonance.model.Device;

import java.io.Serializable;

public class RegistrationRequest implements Serializable {
    public AppInfo app;
    public Device device;
}
