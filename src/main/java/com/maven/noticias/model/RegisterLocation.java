package com.maven.noticias.model;

/**
 * Body that sends the registered device user with its last known location.
 */
public class RegisterLocation {

    private RegisterDevice.User user;
    /**
     * Boxed so that both stay null until setLocation sets them together.
     */
    private Double latitude;
    private Double longitude;

    public void setUser(RegisterDevice.User user) {
        this.user = user;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
