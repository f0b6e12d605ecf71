package com.maven.mavenflip.model;

/**
 * The user's settings: downloads only on Wi-Fi.
 */
public class Config {

    /**
     * False until set, so by default a download may start on any network.
     */
    private boolean onlyWifi;

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
