package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.LoginUser;

/**
 * Base of the app's screens: gives them the application as App, logs the user in and out, and
 * handles the items of the publish menu they show.
 */
public class MavenFlipBaseActivity extends AppCompatActivity {

    protected MavenFlipApp App;
    /** The screen's background, for the screens that set it. */
    protected View viewBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App = (MavenFlipApp) getApplication();
    }

    /**
     * Marks the user logged in at once and keeps it in the configs (USER, EMAIL, NAME, TOKEN), from
     * which the app restores it at its next start. The password stays with StorageUtils. With
     * finishScreen the screen closes after; the login screens pass false and navigate themselves.
     */
    public void Login(boolean logged, String name, String password, String email, LoginUser user, boolean finishScreen) {
        Repository datasource = App.getDatasourceWrite();
        datasource.setConfig("USER", user.getUsername());
        datasource.setConfig("EMAIL", email);
        datasource.setConfig("NAME", name);
        datasource.setConfig("TOKEN", user.getToken());
        App.isLogin = logged;
        if (finishScreen) {
            finish();
        }
    }

    /**
     * Logs the user out at once: clears what Login kept, so callers may read isLogin right after.
     */
    public void openLogout(View view) {
        Repository datasource = App.getDatasourceWrite();
        for (String key : new String[]{"USER", "EMAIL", "NAME", "TOKEN"}) {
            datasource.setConfig(key, null);
        }
        App.isLogin = false;
    }

    /**
     * Up closes the screen; the contact item opens the contact page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_contact) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlFaleConosco))));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
