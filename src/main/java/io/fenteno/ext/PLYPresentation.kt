/*
 * Public paywall types and two internal entry points. PLYPresentationProperties is parcelled into
 * the view's Bundle and rebuilt field by field in a fixed order. getPresentationView first stores
 * the result callback in PLYPresentationManager's shared state, then builds the view from a Bundle
 * holding the properties and the display mode's name. fetchAsyncPresentation fetches a paywall
 * from the manager, loads the products when none are stored yet, and returns the public form. The
 * action, parameter and listener types describe what the paywall actions interceptor is given and
 * how it answers.
 */
package io.fenteno.ext

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.StringRes
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYPresentationLoadedProperties
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.presentation.PLYPresentationView

/**
 * Options of a paywall view. It travels in the view's arguments under "properties". A
 * presentationId wins over a placementId; requestId names a paywall fetched by fetchPresentation.
 */
data class PLYPresentationProperties(
    val placementId: String? = null,
    val presentationId: String? = null,
    val cachedPresentationId: String? = null,
    val requestId: String? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val displayCloseButton: Boolean? = null
) : Parcelable {

    /**
     * The write order must match the read order in CREATOR: six strings, then the Boolean.
     * writeValue also records a null Boolean, so "not set" survives the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(placementId, presentationId, cachedPresentationId, requestId, backgroundColor, progressColor).forEach { dest.writeString(it) }
        dest.writeValue(displayCloseButton)
    }

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PLYPresentationProperties> {
            // Fields are read back by position, so the six readString calls fill placementId
            // through progressColor, and readValue yields a Boolean or null.
            override fun createFromParcel(source: Parcel) = PLYPresentationProperties(
                source.readString(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readString(), source.readValue(Boolean::class.java.classLoader) as Boolean?)

            override fun newArray(size: Int) = arrayOfNulls<PLYPresentationProperties>(size)
        }
    }
}

/**
 * Only the name of this value goes into the Bundle, next to the properties.
 */
enum class PLYPresentationDisplayMode { DEFAULT }

/** Final outcome of a paywall, given once when the outermost paywall closes. */
enum class PLYProductViewResult { PURCHASED, RESTORED, CANCELLED }

fun interface PLYProductViewResultCallback {
    fun onResult(result: PLYProductViewResult, plan: PLYPlan?)
}

/** CLIENT: a paywall the app draws itself and reports with clientPresentationDisplayed/Closed. */
enum class PLYPresentationType { NORMAL, CLIENT }

/** Public description of a paywall, as fetchPresentation gives it. */
data class PLYPresentation(
    val id: String?,
    val placementId: String?,
    val requestId: String?,
    val type: PLYPresentationType,
    val plans: List<PLYPlan>
)

/** The paywall an intercepted action comes from. */
data class PLYPresentationInfo(val presentationId: String?, val placementId: String?)

/** Actions a paywall component or its header button can run, as the interceptor sees them. */
enum class PLYPresentationAction {
    CLOSE, CLOSE_ALL, LOGIN, NAVIGATE, DEEPLINK, PURCHASE, RESTORE, OPEN_PRESENTATION, OPEN_PLACEMENT, PROMO_CODE
}

/** What an action acts on: a link (url, title), a plan to buy (plan, offer) or a paywall to open. */
data class PLYPresentationActionParameters(
    val url: String? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val offer: PLYPromoOffer? = null,
    val presentation: String? = null,
    val placement: String? = null
)

/** Java form of the paywall actions interceptor: call proceed(true) to let the SDK run the action. */
fun interface PLYPaywallActionListener {
    /**
     * The action runs only after proceed(true). Calling proceed(false), or never calling it,
     * leaves the action undone, because Action.start waits on that answer.
     */
    fun onAction(info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, proceed: (Boolean) -> Unit)
}

/** Lets the app show the SDK's alerts itself; defaultHandler shows the SDK's own dialog. */
interface PLYUIHandler {
    /**
     * Calling defaultHandler shows the SDK's own dialog; if the handler does not call it, the SDK
     * shows nothing itself.
     */
    fun onAlert(alert: PLYAlertMessage, view: View, activity: Activity?, defaultHandler: () -> Unit)
}

/** An alert of a paywall: string resources, or a literal message instead of the content. */
class PLYAlertMessage(
    @StringRes val titleKey: Int,
    @StringRes val contentKey: Int,
    @StringRes val buttonKey: Int,
    val contentMessage: String? = null,
    val onDismiss: () -> Unit = {}
)

enum class PLYHeaderButtonAlignment { LEADING, TRAILING, CENTER }

/** The paywall's view; [callback] is told the result when the outermost paywall closes. */
internal fun getPresentationView(
    context: Context,
    properties: PLYPresentationProperties,
    callback: PLYProductViewResultCallback?,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT
): PLYPresentationView {
    // propertiesLoaded is shared state that each call replaces, so only the latest view's callback
    // is kept. A null callback leaves resultHandler null.
    PLYPresentationManager.propertiesLoaded = PLYPresentationLoadedProperties(resultHandler = callback?.let { it::onResult })
    // The view reads its options back from the "properties" and "displayMode" keys of this Bundle.
    return PLYPresentationView(context, Bundle().apply {
        putParcelable("properties", properties)
        putString("displayMode", displayMode.name)
    })
}

/**
 * The paywall of the placement or presentation in [properties], from the backend, with its plans
 * (products are loaded first when none are); throws PLYError.
 */
internal suspend fun fetchAsyncPresentation(properties: PLYPresentationProperties): PLYPresentation? {
    val presentation = PLYPresentationManager.fetchPresentation(properties)
    // Products are loaded only when storage holds none. A failure there is swallowed, so the
    // paywall is still returned.
    if (PLYManager.storage.products.isEmpty()) runCatching { Fenteno.allProducts() }
    // Returns null when the manager's conversion yields no public presentation.
    return PLYPresentationManager.toPublicPresentation(presentation)
}
