/*
 * Stand-in for Facebook's login and Graph API, which cannot be had here, at the SDK's own hooks:
 * loginResult is what the SDK's FacebookActivity hands back to the app when an account of
 * stubs/data/facebook.json signs in (its access token, for the permissions asked), and the Graph
 * requests the SDK sends to https://graph.facebook.com are routed to this server, whose /facebook/
 * handler answers /me (id, name, email) for that token; an account whose e-mail is empty declined
 * to give it, and /me leaves it out.
 */
package com.maven.stub;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FacebookStandIn {

    private static boolean routed;

    private final File data;

    FacebookStandIn(File data) throws IOException {
        this.data = data;
        routeGraph();
    }

    /** The result FacebookActivity (started with the given intent) gives when the account signs in. */
    public static Intent loginResult(Intent facebookActivity, String email) throws IOException {
        LoginClient.Request request = facebookActivity.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        JsonObject account = account(new File(System.getProperty("stub.data", "stubs/data")), "email", email);
        AccessToken token = new AccessToken(account.get("token").getAsString(), request.getApplicationId(),
                account.get("id").getAsString(), request.getPermissions(), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token));
        return new Intent().putExtras(result);
    }

    /** Graph /me: the account of the access_token, else Graph's error for a bad token. */
    void graph(HttpExchange ex) throws IOException {
        String token = DataHandlers.form(ex.getRequestURI().getRawQuery()).get("access_token");
        JsonObject account = ex.getRequestURI().getPath().endsWith("/me") ? account(data, "token", token) : null;
        if (account == null) {
            StubServer.send(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
            return;
        }
        JsonObject answer = new JsonObject();
        // This gives id, name and e-mail whenever they are not empty and ignores any fields
        // parameter, unlike Graph, whose /me gives only id and name unless other fields are asked
        // for.
        for (String field : new String[]{"id", "name", "email"}) {
            if (!account.get(field).getAsString().isEmpty()) {
                answer.add(field, account.get(field));
            }
        }
        StubServer.send(ex, 200, answer.toString());
    }

    static JsonObject account(File data, String field, String value) throws IOException {
        String json = new String(Files.readAllBytes(new File(data, "facebook.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** https://graph.* goes to this server's /facebook/; every other https URL to the JDK's handler. */
    private static synchronized void routeGraph() throws IOException {
        if (routed) {
            return;
        }
        routed = true;
        URL jdk = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().startsWith("graph.")) {
                    return new URL(jdk, u.toExternalForm()).openConnection();
                }
                URLConnection graph = new URL("http://localhost:" + StubServer.PORT + "/facebook" + u.getFile()).openConnection();
                // The SDK streams every request in chunks, which Android's connection ignores on a GET;
                // the JDK's reads the answer of a chunked request only once it may send its (empty) body.
                graph.setDoOutput(true);
                return graph;
            }
        });
    }
}
