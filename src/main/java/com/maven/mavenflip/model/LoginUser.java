package com.maven.mavenflip.model;

/**
 * A user logged in: the answer of the old login ({"logged":…,"username":…,"token":…,"email":…}),
 * read by Gson, and what the screens hand to the base activity's Login.
 */
public class LoginUser {

    /**
     * Gson fills these by field name, so renaming a field stops it being read from the login
     * answer.
     */
    private boolean logged;
    private String username;
    private String token;
    private String email;
    private String name;
    private String avatar;
    private boolean subscriber;
    private boolean active;

    /**
     * There are no setters, so after construction only Gson-style field writes change these
     * values.
     */
    public LoginUser(boolean logged, String username, String token, String email, String name,
                     String avatar, boolean subscriber, boolean active) {
        this.logged = logged;
        this.username = username;
        this.token = token;
        this.email = email;
        this.name = name;
        this.avatar = avatar;
        this.subscriber = subscriber;
        this.active = active;
    }

    public boolean getLogged() {
        return logged;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }
}
