/*
 * Keeps the current slide as an index into the slides array. Next advances the index and redraws
 * the text and button label, but on the last slide it ends the tutorial instead. finishTutorial
 * writes TUTORIAL_READ before it opens PosSplashActivity and closes this screen.
 */
package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.maven.mavenflip.R;

/**
 * Shows the tutorial slides one after another; after the last one, or on skip, it is marked as
 * read and PosSplashActivity opens.
 */
public class TutorialActivity extends MavenFlipBaseActivity {

    private String[] slides;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        slides = getResources().getStringArray(R.array.tutorial_slides);
        findViewById(R.id.btnSkip).setOnClickListener(v -> finishTutorial());
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            // With three slides, Next advances from positions 0 and 1. At position 2 (length - 1)
            // it finishes.
            if (position < slides.length - 1) {
                position++;
                showSlide();
            } else {
                finishTutorial();
            }
        });
        // position starts at its default of 0, so the first slide shows when the screen opens.
        showSlide();
    }

    /**
     * The last slide's button shows tutorial_start, because pressing it ends the tutorial.
     */
    private void showSlide() {
        ((TextView) findViewById(R.id.txtSlide)).setText(slides[position]);
        ((Button) findViewById(R.id.btnNext)).setText(position < slides.length - 1
                ? R.string.tutorial_next : R.string.tutorial_start);
    }

    private void finishTutorial() {
        App.getDatasourceWrite().setConfig("TUTORIAL_READ", "true");
        startActivity(new Intent(this, PosSplashActivity.class));
        finish();
    }
}
