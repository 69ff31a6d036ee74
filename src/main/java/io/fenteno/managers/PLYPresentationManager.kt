/*
 * Loads paywalls and tracks the open one. fetchPresentation downloads a paywall and caches it, and
 * findCachedPresentation looks it up by request, presentation or placement id.
 * toPublicPresentation exposes it with its plans resolved from the stored products. sessionStarted
 * and sessionClosed keep at most one open paywall session and report its length in
 * PresentationClosed. presentationDisplayed also updates the counters in PLYSessionManager.
 * PLYPresentationLoadedProperties carries callbacks for the view being created.
 */
package io.fenteno.managers

import android.content.res.Configuration
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.PLYThemeMode
import java.util.Date
import java.util.UUID

/**
 * Callbacks of the paywall view being created: the view takes them when it is attached, unless it
 * was given its own.
 */
class PLYPresentationLoadedProperties(
    var onClose: (() -> Unit)? = null,
    var onLoaded: ((Boolean) -> Unit)? = null,
    var resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
)

/**
 * Loads paywalls from the backend and keeps them (by request id, presentation id and placement
 * id), tracks the open paywall session and holds the theme the paywalls are drawn in.
 */
object PLYPresentationManager {

    var currentThemeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    /**
     * Set before the view attaches, so the view can take these callbacks.
     */
    var propertiesLoaded: PLYPresentationLoadedProperties? = null

    /** Milliseconds the last paywall request took; sent with PresentationViewed. */
    @Volatile
    var networkRequestDuration: Long? = null
        private set

    /**
     * Guarded by its own lock, because fetches and lookups may run on different threads.
     */
    private val cache = mutableListOf<PLYInternalPresentation>()

    private var session: PLYPresentation? = null
    private var sessionStartedAt = 0L

    /** Dark colours for DARK, and for SYSTEM when the device is in night mode. */
    fun isDarkMode(): Boolean = when (currentThemeMode) {
        PLYThemeMode.DARK -> true
        PLYThemeMode.LIGHT -> false
        PLYThemeMode.SYSTEM -> PLYManager.context?.resources?.configuration?.let {
            // Only the night bits of uiMode are compared. Without a context, the light theme is
            // used.
            it.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        } ?: false
    }

    /**
     * GET /presentations for the presentation id, else the placement id, of [properties]. The
     * answer is cached under a new request id; errors are PLYError (404 for an unknown one).
     */
    suspend fun fetchPresentation(properties: PLYPresentationProperties): PLYInternalPresentation {
        val startedAt = System.currentTimeMillis()
        val json = PLYNetworkManager.get("/presentations", mapOf(
            "presentationId" to properties.presentationId,
            "placementId" to properties.placementId))
        // Measured around the whole get, including reading and parsing the body.
        networkRequestDuration = System.currentTimeMillis() - startedAt
        // Each fetch gets a new request id, even for the same paywall.
        val presentation = PLYInternalPresentation(json, UUID.randomUUID().toString())
        synchronized(cache) {
            // An earlier fetch of the same presentation id is replaced, so its old request id no
            // longer resolves.
            cache.removeAll { it.id == presentation.id }
            cache.add(presentation)
        }
        return presentation
    }

    /** A request id picks the fetched paywall; else a presentation id, else a placement id. */
    fun findCachedPresentation(requestId: String?, presentationId: String?, placementId: String?): PLYInternalPresentation? =
        synchronized(cache) {
            // Lookups go in order: request id first, then presentation id (matched against both id
            // and vendorId), then placement id. The placement lookup returns the most recently
            // cached match.
            requestId?.let { id -> cache.firstOrNull { it.requestId == id } }
                ?: presentationId?.let { id -> cache.firstOrNull { it.id == id || it.vendorId == id } }
                ?: placementId?.let { id -> cache.lastOrNull { it.placementId == id } }
        }

    /** Plans are those of the loaded products that the paywall names. */
    fun toPublicPresentation(presentation: PLYInternalPresentation): PLYPresentation {
        // Plans keep the paywall's order, and a plan the paywall names but storage lacks is left
        // out.
        val plans = PLYManager.storage.products.flatMap { it.plans }
        return PLYPresentation(
            id = presentation.vendorId ?: presentation.id,
            placementId = presentation.placementId,
            requestId = presentation.requestId,
            type = presentation.type,
            plans = presentation.plans().mapNotNull { id -> plans.firstOrNull { it.vendorId == id } }
        )
    }

    fun sessionStarted(presentation: PLYPresentation) {
        // Switching to another request closes the previous session first, so it still gets its
        // event. The same request id only restarts the timer.
        if (session != null && session?.requestId != presentation.requestId) sessionClosed()
        session = presentation
        sessionStartedAt = System.currentTimeMillis()
    }

    /** Ends the open session with a PresentationClosed event; nothing without a session. */
    fun sessionClosed() {
        val closed = session ?: return
        session = null
        // The duration is in milliseconds; for example, opened at 1000 and closed at 4500 gives
        // 3500.
        PLYEventManager.newEvent(PLYEvent.PresentationClosed(closed.id, System.currentTimeMillis() - sessionStartedAt))
    }

    /** A paywall of the app's own is displayed: counted and reported as the SDK's are. */
    fun presentationDisplayed(presentation: PLYPresentation) {
        sessionStarted(presentation)
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(null))
        PLYSessionManager.numberOfPresentationsDisplayed++
        PLYSessionManager.lastPresentationDisplayedAt = Date()
        presentation.id?.let { PLYSessionManager.lastPresentationDisplayed = it }
        presentation.placementId?.let { PLYSessionManager.lastPlacementDisplayed = it }
    }

    fun presentationClosed(presentation: PLYPresentation) {
        // Closing a presentation other than the open one changes nothing.
        if (session?.requestId == presentation.requestId) sessionClosed()
    }
}
