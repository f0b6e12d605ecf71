package com.maven.mavenflip.model;

/**
 * Body of the JSON login: {"username":…,"password":…}, and for a social sign-in the provider
 * ("engine") and its token.
 */
public class NewLoginPost {

    /**
     * The field names are the JSON keys of the request body.
     */
    private final String username;
    private final String password;
    private final String engine;
    private final String token;

    public NewLoginPost(String username, String password, String engine, String token) {
        this.username = username;
        this.password = password;
        this.engine = engine;
        this.token = token;
    }
}
