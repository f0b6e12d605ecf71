/*
 * Holds the user from a device registration answer, whose id getUser exposes.
 */
package com.maven.noticias.model;

public class RegisterDeviceResponse {

    private RegisterDevice.User user;

    public RegisterDevice.User getUser() {
        return user;
    }
}
