package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page of the "uri" extra in a WebView, under the "title" extra when one is given; the
 * bar's back arrow closes it.
 */
class NeoFlipWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The WebView is the whole screen; no layout file is used.
        val webView = WebView(this)
        // Links of the page open here too, not in an outside browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)

        // Without the extra the bar shows an empty title, not the app's label.
        title = intent.getStringExtra("title") ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView.loadUrl(intent.getStringExtra("uri") ?: "")
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // True marks the up navigation as handled.
        return true
    }
}
