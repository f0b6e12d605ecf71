package com.maven.noticias.model;

/**
 * Body of POST /device/registerDevice: {"user":{"deviceKey":…,"cid":…}}. The server answers the
 * same user with its id.
 */
public class RegisterDevice {

    private User user;

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Shared by RegisterDevice, RegisterDeviceResponse and RegisterLocation. Requests set
     * deviceKey and cid; only answers carry id.
     */
    public static class User {

        private String id;
        private String deviceKey;
        private String cid;

        public String getId() {
            return id;
        }

        public void setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
    }
}
