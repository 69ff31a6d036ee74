/*
 * Opens a url full screen in a WebView: newIntent puts the url and title in extras, and onCreate
 * sets the activity title from one and loads the other, falling back to about:blank when no url
 * extra was passed.
 */
package io.fenteno.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a paywall link in the app, with its title as the screen's title.
 */
class PLYWebViewActivity : Activity() {

    companion object {
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply {
            // Links followed inside the page stay in this screen.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("url") ?: "about:blank")
        })
    }
}
