package com.maven.mavenflip.view.activity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.maven.mavenflip.R;
import com.maven.mavenflip.view.adapter.PagesAdapter;

/**
 * The reader of image-page editions: the pages of the edition "ed", from its downloaded images or
 * else from the server. The download controller refreshes mAdapter when the edition finishes
 * downloading while it is open.
 */
public class ViewActivity extends MavenFlipBaseActivity {

    /**
     * Static so the download controller can reach the open reader's adapter; it holds only while a
     * reader is open.
     */
    public static PagesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        App.actualIssue = App.getDatasourceReadonly().getIssueByEd(getIntent().getStringExtra("ed"));
        // Reads actualIssue's dbId, so actualIssue is set first.
        App.pages = App.getDatasourceReadonly().getAllPage(App.actualIssue.getDbId(), false);
        // PagesAdapter reads App.pages at each bind, so the pages are set before it exists.
        mAdapter = new PagesAdapter(App);
        ((ViewPager2) findViewById(R.id.viewPager)).setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the field never keeps a closed reader's adapter.
        mAdapter = null;
    }
}
