/*
 * Catches the SDK's deep links and opens each one as a paywall activity. handle queues a link and
 * tries at once. openDeepLinks opens links only when the app and the SDK are both ready, and
 * PLYManager.configure calls it again after a successful start, so links that arrived early are
 * still opened then. The queue is shared across threads and guarded by its own lock.
 */
package io.fenteno.managers

import android.content.Intent
import android.net.Uri
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.views.PLYActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's deep links, `<any scheme>://ply/presentations/<presentation id>` and
 * `<any scheme>://ply/placements/<placement id>`: each opens its paywall in a PLYActivity. They are
 * kept until the app sets Fenteno.readyToOpenDeeplink and the SDK is started.
 */
object PLYDeeplinkManager {

    private val waiting = mutableListOf<Uri>()

    /** Takes [uri] if it is one of the SDK's deep links (true), else leaves it to the app (false). */
    fun handle(uri: Uri): Boolean {
        val segments = uri.pathSegments
        if (uri.host != "ply" || segments.size != 2 || segments[0] !in listOf("presentations", "placements")) return false
        synchronized(waiting) { waiting.add(uri) }
        openDeepLinks()
        return true
    }

    /** Opens the waiting deep links, once the app is ready for them and the SDK is started. */
    fun openDeepLinks() {
        if (!Fenteno.readyToOpenDeeplink || !PLYManager.isInitialized) return
        val context = PLYManager.context ?: return
        // The list is copied and cleared under the lock, so each link is opened once even when two
        // calls overlap.
        val links = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        fentenoScope.launch(Dispatchers.Main) {
            links.forEach { uri ->
                val (kind, id) = uri.pathSegments
                PLYLogger.d("Opening deep link $uri")
                val properties = if (kind == "presentations") PLYActivity.Properties(presentationId = id)
                else PLYActivity.Properties(placementId = id)
                // The stored context need not be an activity, so the new-task flag is required to
                // start one from it.
                context.startActivity(PLYActivity.newIntent(context, properties).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
