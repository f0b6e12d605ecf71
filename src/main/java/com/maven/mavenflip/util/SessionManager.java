/*
 * Wraps one private preferences file; the user is stored as Gson JSON under a single key and
 * decoded again on each read, so haveUserIdService always sees the latest setUserService.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.maven.noticias.model.RegisterDevice;

/**
 * The session kept in the preferences: the news login and the user the device service registered.
 */
public class SessionManager {

    private static final String PREFS = "MavenFlipSession";
    private static final String KEY_LOGIN = "isLoggedIn";
    private static final String KEY_USER_SERVICE = "userService";

    private final SharedPreferences prefs;

    public SessionManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean checkLoginBoolean() {
        // False until something stores true under KEY_LOGIN; this class only reads that key.
        return prefs.getBoolean(KEY_LOGIN, false);
    }

    public boolean haveUserIdService() {
        // True only for a stored user whose id is neither null nor empty.
        RegisterDevice.User user = getUserService();
        return user != null && user.getId() != null && !user.getId().isEmpty();
    }

    public void setUserService(RegisterDevice.User user) {
        prefs.edit().putString(KEY_USER_SERVICE, new Gson().toJson(user)).apply();
    }

    public RegisterDevice.User getUserService() {
        // With nothing stored the default is null, and Gson returns null for null input, so
        // callers get null before the first setUserService.
        return new Gson().fromJson(prefs.getString(KEY_USER_SERVICE, null), RegisterDevice.User.class);
    }
}
