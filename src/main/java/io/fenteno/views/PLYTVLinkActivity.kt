/*
 * Builds the screen that shows a link on a TV: newIntent packs the url and title into extras, and
 * onCreate reads them back into one centred text view, with the title first, then a blank line,
 * then the url.
 */
package io.fenteno.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/**
 * TV devices have no browser: the link is shown, under its title, for the user to open on
 * another device.
 */
class PLYTVLinkActivity : Activity() {

    companion object {
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 24f
            // A missing extra still goes through the string template, so it appears as the text
            // "null".
            text = "${intent.getStringExtra("title")}\n\n${intent.getStringExtra("url")}"
        })
    }
}
