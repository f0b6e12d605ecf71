package com.maven.mavenflip.view.activity;

import android.os.Bundle;

import com.maven.mavenflip.R;

/**
 * The step after the splash, which opens the main screen.
 */
public class PosSplashActivity extends MavenFlipBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
