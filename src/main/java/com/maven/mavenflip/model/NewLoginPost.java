package com.maven.mavenflip.model;

/**
 * Body of the JSON login: {"username":…,"password":…}.
 */
public class NewLoginPost {

    private final String username;
    private final String password;

    public NewLoginPost(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
