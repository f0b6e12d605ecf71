package com.maven.mavenflip.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.maven.mavenflip.MavenFlipApp;

/**
 * Base of the app's screens: gives them the application as App.
 */
public class MavenFlipBaseActivity extends AppCompatActivity {

    protected MavenFlipApp App;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App = (MavenFlipApp) getApplication();
    }
}
