/*
 * Drives one paywall screen from loading to teardown and talks to its view only by emitting
 * PresentationViewState values into a channel that the view reads as a flow. Loading runs
 * getPresentation, then setProperties with the image count, then componentDisplayed and
 * imageLoaded until the root component and every image are in, which emits Loaded. Taps reach run,
 * which maps each action to a state or starts a restore. Purchases and restores end in store
 * handlers that record the outcome on the controller and then close or alert. destroy unregisters,
 * passes saved properties on across a configuration change, and closes the channel.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.R
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

enum class PLYThemeMode { LIGHT, DARK, SYSTEM }

/** What the model asks its view to do. */
sealed class PresentationViewState {
    /**
     * preparePurchase passes an onCancelled that ends the purchase in progress and emits Empty.
     */
    class ConfirmPurchase(val name: String, val plan: PLYPlan?, val offer: PLYPromoOffer?, val onCancelled: (() -> Unit)?) : PresentationViewState()
    class DisplayAlert(val alert: PLYAlertMessage) : PresentationViewState()
    object Loaded : PresentationViewState()
    object DefaultPlanLoaded : PresentationViewState()
    class OpenPresentation(val id: String) : PresentationViewState()
    class OpenPlacement(val id: String) : PresentationViewState()
    object RefreshPresentation : PresentationViewState()
    object RestoreState : PresentationViewState()
    class SelfClose(val all: Boolean) : PresentationViewState()
    object Empty : PresentationViewState()
    object LoadFailure : PresentationViewState()
    class OpenExternalDeepLink(val url: String) : PresentationViewState()
    class OpenPDF(val url: String) : PresentationViewState()
    object OpenPromoCode : PresentationViewState()
    class OpenWebView(val url: String, val title: String?) : PresentationViewState()
    class Purchase(val plan: PLYPlan?, val offer: PLYPromoOffer?) : PresentationViewState()
}

/** What the model derives from a presentation: the number of images it waits for. */
class PresentationProperties(presentation: PLYInternalPresentation) {
    /**
     * A presentation with no root component waits for no images.
     */
    val images: Int = presentation.rootComponent()?.let { count(it) } ?: 0

    /**
     * Only images reached through stacks are counted; e.g. a stack holding two images and a nested
     * stack with one gives 3.
     */
    private fun count(component: Component): Int = when (component) {
        is Image -> 1
        is Stack -> component.components().sumOf { count(it) }
        else -> 0
    }
}

/**
 * State holder of one paywall, from its creation to its view's teardown; it is one of the
 * controller's listeners meanwhile. It loads the paywall, runs its actions and purchases, and
 * tells its view what to do through [state].
 */
class PLYPresentationViewModel(applicationContext: Context) {

    private var activity: WeakReference<Activity>? = null
    var viewProperties: PLYPresentationProperties? = null
    var presentation: PLYInternalPresentation? = null

    /**
     * With UNLIMITED capacity, trySend in emit succeeds while the channel is open, so states sent
     * before the view collects are queued; once destroy closes it, trySend fails and the state is
     * lost.
     */
    private val states = Channel<PresentationViewState>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each state to one collector only; states are consumed, not replayed.
     */
    val state: Flow<PresentationViewState> = states.receiveAsFlow()

    /** Selected value per group: "plan", "presentation" or an option group id. */
    val selections = mutableMapOf<String, String?>()
    /**
     * Only the "plan" entry of selections, so clearing selections clears it as well.
     */
    var selectedPlanId: String?
        get() = selections["plan"]
        set(value) { selections["plan"] = value }

    /** Root containers of the paywall (PLYPresentationViewController.addContainer). */
    val containers = mutableListOf<ContainerView<*>>()

    private val imagesToLoad = AtomicInteger(0)
    @Volatile
    private var componentDisplayed = false
    @Volatile
    private var purchaseInProgress = false
    private var destroyed = false

    init {
        // The model becomes the controller's current paywall as soon as it is constructed, before
        // any activity is set.
        PLYPresentationViewController.register(this)
    }

    fun setActivity(activity: Activity?) {
        // Held weakly, so a model that outlives its activity does not keep it alive;
        // preparePurchase falls back to it when no activity is passed.
        this.activity = activity?.let { WeakReference(it) }
    }

    internal fun emit(state: PresentationViewState) {
        states.trySend(state)
    }

    /** The SDK needs its API key and context (Fenteno.Builder.build); else the load fails. */
    fun verifyConfiguration(): Boolean {
        if (Fenteno.apiKey != null && PLYManager.getSafeContext() != null) return true
        PLYLogger.e("Fenteno is not configured: build it with Fenteno.Builder before showing a paywall")
        emit(PresentationViewState.LoadFailure)
        return false
    }

    /**
     * The paywall of the view's properties ([template], a presentation id, wins) from the
     * backend; null after a LoadFailure. Store products not loaded yet are loaded meanwhile, and
     * DefaultPlanLoaded follows.
     */
    suspend fun getPresentation(template: String?, mode: PLYPresentationDisplayMode): PLYInternalPresentation? {
        // copy keeps every other property and replaces only the presentation id; with no saved
        // properties the defaults are used.
        val properties = (viewProperties ?: PLYPresentationProperties()).let { if (template != null) it.copy(presentationId = template) else it }
        return try {
            PLYPresentationManager.fetchPresentation(properties).also {
                PLYLogger.d("Paywall ${it.vendorId} loaded for $mode display")
            }
        } catch (e: Throwable) {
            // Throwable is caught, so any failure, not only network ones, turns into LoadFailure
            // and a null result.
            PLYLogger.e("Unable to load the paywall of ${properties.presentationId ?: properties.placementId}: ${e.message}", e)
            emit(PresentationViewState.LoadFailure)
            null
        }
    }

    /**
     * A new presentation (first load, refresh or from the cache): its containers and images start
     * afresh, and the default plan is selected again once the products are loaded.
     */
    fun setProperties(properties: PresentationProperties) {
        // Emptied because the new tree re-adds its roots through the controller's addContainer.
        containers.clear()
        componentDisplayed = false
        imagesToLoad.set(properties.images)
        // Products are fetched in the background only when none are loaded yet; a failed fetch
        // emits nothing.
        if (!PLYProductsManager.hasStoreProducts()) fentenoScope.launch {
            runCatching { Fenteno.allProducts() }.onSuccess { emit(PresentationViewState.DefaultPlanLoaded) }
        }
    }

    /** The root component is in place: Loaded now, or once the last image is in. */
    internal fun componentDisplayed() {
        componentDisplayed = true
        // The flag is set before the counter is read, so whichever of this and the last
        // imageLoaded runs second sees both done; with 0 images, Loaded comes from here at once.
        if (imagesToLoad.get() <= 0) emit(PresentationViewState.Loaded)
    }

    fun imageLoaded() {
        // Only the step that reaches exactly 0 emits; e.g. with 2 images, the second load emits if
        // the root is already displayed, and further calls that go below 0 emit nothing.
        if (imagesToLoad.decrementAndGet() == 0 && componentDisplayed) emit(PresentationViewState.Loaded)
    }

    /** Purchase events name the plans of the paywall on screen. */
    fun onDisplayed() {
        val plans = presentation?.plans() ?: return
        PLYEvent.clearPlans()
        synchronized(PLYEvent.plans) { PLYEvent.plans.addAll(plans) }
    }

    fun onHidden() {
        PLYEvent.clearPlans()
    }

    /**
     * The internal id is used when the presentation has no vendorId; both are null before loading.
     */
    fun info() = PLYPresentationInfo(presentation?.vendorId ?: presentation?.id, presentation?.placementId)

    /** Carries out an action that the interceptor, if any, let through. */
    internal fun run(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when (action) {
            PLYPresentationAction.CLOSE -> emit(PresentationViewState.SelfClose(false))
            PLYPresentationAction.CLOSE_ALL -> emit(PresentationViewState.SelfClose(true))
            // The app has logged its user in: the paywall is loaded again for that user.
            PLYPresentationAction.LOGIN -> emit(PresentationViewState.RefreshPresentation)
            PLYPresentationAction.NAVIGATE -> parameters.url?.let {
                // A url ending in ".pdf" gives OpenPDF, and any other url a web view with the
                // action's title; an action with no url emits nothing.
                emit(if (it.endsWith(".pdf")) PresentationViewState.OpenPDF(it) else PresentationViewState.OpenWebView(it, parameters.title))
            }
            PLYPresentationAction.DEEPLINK -> parameters.url?.let { emit(PresentationViewState.OpenExternalDeepLink(it)) }
            PLYPresentationAction.PURCHASE -> emit(PresentationViewState.Purchase(parameters.plan, parameters.offer))
            PLYPresentationAction.RESTORE -> restore()
            // The action's own presentation id wins, then the value selected in the "presentation"
            // group; with neither, nothing is emitted.
            PLYPresentationAction.OPEN_PRESENTATION -> (parameters.presentation ?: selections["presentation"])?.let { emit(PresentationViewState.OpenPresentation(it)) }
            PLYPresentationAction.OPEN_PLACEMENT -> parameters.placement?.let { emit(PresentationViewState.OpenPlacement(it)) }
            PLYPresentationAction.PROMO_CODE -> emit(PresentationViewState.OpenPromoCode)
        }
    }

    /**
     * Buys [plan] unless a purchase is in progress. A subscription the user holds but did not buy
     * in this app's store is confirmed first (ConfirmPurchase). The outcome closes the paywalls
     * (PURCHASED) or shows an alert.
     */
    fun preparePurchase(activity: Activity?, plan: PLYPlan?, offer: PLYPromoOffer?) {
        // An activity passed in wins over the stored one; with neither, the call returns before
        // any purchase is marked in progress.
        val host = activity ?: this.activity?.get() ?: return
        if (purchaseInProgress) return
        purchaseInProgress = true
        // The handlers are installed before the purchase is launched, so the store's outcome goes
        // to result or failed.
        PLYStoreManager.setPurchaseResultHandler { result(PLYProductViewResult.PURCHASED, it) }
        PLYStoreManager.setPurchaseErrorHandler { failed(it) }
        fentenoScope.launch(Dispatchers.Main) {
            // Checked only for renewing plans: a subscription counts as held elsewhere when its
            // plan's vendorId matches no purchase-history entry; a failed lookup counts as no
            // active subscriptions.
            val heldElsewhere = plan?.type == DistributionType.RENEWING_SUBSCRIPTION &&
                runCatching { PLYManager.getActiveSubscriptions(false) }.getOrDefault(emptyList())
                    .any { subscription -> Fenteno.purchaseHistory().none { it.vendorId == subscription.plan?.vendorId } }
            if (heldElsewhere) emit(PresentationViewState.ConfirmPurchase(PLYStoreManager.getStoreType(), plan, offer) {
                hideProgress()
                emit(PresentationViewState.Empty)
            })
            else PLYManager.purchase(host, plan, offer)
        }
    }

    /**
     * Uses the same purchaseInProgress flag as purchases, so a restore is ignored while a purchase
     * runs, and the reverse.
     */
    private fun restore() {
        if (purchaseInProgress) return
        purchaseInProgress = true
        PLYStoreManager.setPurchaseResultHandler { plan ->
            hideProgress()
            // The result and plan are stored before the alert appears, so they are set whether or
            // not the button is tapped; the button closes every paywall.
            PLYPresentationViewController.purchaseResult = PLYProductViewResult.RESTORED
            PLYPresentationViewController.planToBuy = plan
            PLYPresentationViewController.current?.emit(PresentationViewState.DisplayAlert(PLYAlertMessage(
                R.string.ply_alert_restored_title, R.string.ply_alert_restored_content, R.string.ply_alert_button
            ) { PLYPresentationViewController.current?.emit(PresentationViewState.SelfClose(true)) }))
        }
        PLYStoreManager.setPurchaseErrorHandler { failed(it) }
        PLYManager.restorePurchases(false)
    }

    /** The paywall on top when the result comes (the one that bought may have been recreated). */
    private fun result(result: PLYProductViewResult, plan: PLYPlan) {
        // Progress is cleared and the outcome stored on the controller before the close state is
        // emitted.
        hideProgress()
        PLYPresentationViewController.purchaseResult = result
        PLYPresentationViewController.planToBuy = plan
        PLYPresentationViewController.current?.emit(PresentationViewState.SelfClose(true))
    }

    /** A cancelled payment leaves the paywall as it is; other errors are shown. */
    private fun failed(error: PLYError) {
        hideProgress()
        // With no paywall open, the error is dropped once progress is cleared.
        val current = PLYPresentationViewController.current ?: return
        current.emit(if (error is PLYError.PaymentCancelled) PresentationViewState.Empty
            else PresentationViewState.DisplayAlert(PLYAlertMessage(
                R.string.ply_alert_error_title, R.string.ply_alert_error_content, R.string.ply_alert_button, error.message)))
    }

    /** Ends the purchase or restore in progress, so the paywall takes new ones. */
    fun hideProgress() {
        purchaseInProgress = false
        // The current model can differ from this one when the buying paywall was recreated; its
        // flag is cleared as well, so the screen on top accepts a new purchase.
        PLYPresentationViewController.current?.purchaseInProgress = false
    }

    /**
     * Leaves the controller; across a configuration change the properties (with the loaded
     * presentation id) go to the recreated view. Runs once.
     */
    fun destroy(isChangingConfigurations: Boolean) {
        // A second call returns here, so it neither unregisters again nor overwrites the saved
        // properties or the flag.
        if (destroyed) return
        destroyed = true
        PLYPresentationViewController.unregister(this)
        if (isChangingConfigurations) PLYPresentationViewController.savedViewProperties = viewProperties
        // Written on every destroy, so an ordinary close resets the flag that an earlier rotation
        // set.
        PLYPresentationViewController.isChangingOrientation = isChangingConfigurations
        states.close()
    }
}
