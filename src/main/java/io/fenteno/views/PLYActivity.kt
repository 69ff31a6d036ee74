/*
 * Carries the paywall settings in the Intent as string extras. On create it rebuilds them, asks
 * Fenteno for the presentation view and shows it as its content. Closing and load failure both
 * finish the activity through hooks set on PLYPresentationManager.propertiesLoaded.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ComponentActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.managers.PLYPresentationManager

/**
 * Hosts a paywall, of a presentation or a placement, on its own screen: nested paywalls open
 * here. It closes with the paywall, or when the paywall cannot be loaded; the result goes to the
 * default presentation result handler.
 */
class PLYActivity : ComponentActivity() {

    /** closeButtonColor tints the spinner until the paywall is in. */
    data class Properties(
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val backgroundColor: String? = null,
        val closeButtonColor: String? = null
    )

    companion object {
        /**
         * displayMode travels as its enum name so onCreate can turn it back with valueOf; null ids
         * are stored as null extras.
         */
        fun newIntent(context: Context, properties: Properties): Intent = Intent(context, PLYActivity::class.java)
            .putExtra("presentationId", properties.presentationId)
            .putExtra("placementId", properties.placementId)
            .putExtra("displayMode", properties.displayMode.name)
            .putExtra("backgroundColor", properties.backgroundColor)
            .putExtra("closeButtonColor", properties.closeButtonColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing displayMode falls back to DEFAULT; closeButtonColor is passed on as
        // progressColor.
        val view = Fenteno.presentationView(
            context = this,
            properties = PLYPresentationProperties(
                placementId = intent.getStringExtra("placementId"),
                presentationId = intent.getStringExtra("presentationId"),
                backgroundColor = intent.getStringExtra("backgroundColor"),
                progressColor = intent.getStringExtra("closeButtonColor")),
            displayMode = PLYPresentationDisplayMode.valueOf(intent.getStringExtra("displayMode") ?: "DEFAULT"))
        // Read after presentationView has run; when it is null, no hooks are set and the paywall
        // does not finish the activity.
        PLYPresentationManager.propertiesLoaded?.apply {
            onClose = { finish() }
            // Finishes only on a failed load; a successful load keeps the screen open.
            onLoaded = { loaded -> if (!loaded) finish() }
        }
        setContentView(view)
    }
}
