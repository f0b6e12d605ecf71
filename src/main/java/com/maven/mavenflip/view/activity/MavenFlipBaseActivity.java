package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

/**
 * Base of the app's screens: gives them the application as App, and handles the items of the
 * publish menu they show.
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
