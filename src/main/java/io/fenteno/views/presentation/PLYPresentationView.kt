/*
 * Hosts a paywall presentation inside a FrameLayout. On attach it builds a
 * PLYPresentationViewModel, reads presentation properties from the controller's one-shot slot or
 * the arguments Bundle, starts collecting the model's state, and renders a cached or freshly
 * fetched presentation's root component into the content layout. onStateChanged turns model states
 * into dialogs, external intents, nested presentation activities, selections or closing. Loading
 * finishes in onLoaded, triggered either by the model's Loaded state or by a 1 s timeout, and the
 * content, header button and viewed event are then revealed once. On detach, onViewDestroyed
 * reports the purchase result and closes the session only for the root view outside a
 * configuration change, while a companion-held SavedState carries colours and the presentation id
 * into a recreated view.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.containers.ContainerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.coroutines.CoroutineContext

/**
 * The view observes its host's lifecycle and is its own CoroutineScope, so every bare launch below
 * runs on this view's job. arguments may carry the "properties", "displayMode" and "template" keys
 * read during attach and refresh.
 */
class PLYPresentationView @JvmOverloads constructor(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    companion object {

        /**
         * Shared by all instances. It is set only when state is saved during a configuration
         * change and read on the next attach as a fallback for colours and the presentation id.
         * refreshPresentation clears it once a presentation is in hand, and onPause treats a
         * non-null value as a recreation in progress.
         */
        private var savedState: SavedState? = null
    }

    /**
     * With supervisor semantics, a failing child coroutine does not cancel its sibling launches on
     * this scope.
     */
    private val job = SupervisorJob()

    /**
     * Bare launch calls run on the main thread, and uncaught exceptions go to
     * coroutinesExceptionHandler.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    init {
        // Each instance gets a fresh generated id. TV devices inflate a separate template, and the
        // lazy lookups below resolve against whichever template was inflated.
        id = ViewCompat.generateViewId()
        if(context.isTV())
            inflate(context, R.layout.ply_template_tv_view, this)
        else
            inflate(context, R.layout.ply_template_view, this)
    }

    /**
     * These are resolved on first use, which always comes after init has inflated the template.
     */
    private val contentLayout by lazy { findViewById<FrameLayout>(R.id.content) }
    private val contentLoadingProgress by lazy { findViewById<ProgressBar>(R.id.contentLoadingProgress) }
    private val buttonContainer by lazy { findViewById<LinearLayout>(R.id.button_container) }
    private val buttonIcon by lazy { findViewById<ImageView>(R.id.button_icon) }
    private val buttonText by lazy { findViewById<TextView>(R.id.button_text) }

    internal lateinit var model: PLYPresentationViewModel

    /**
     * isLoaded gates the one-time work in showLoadedView. isReady becomes true once
     * refreshPresentation has obtained a presentation.
     */
    var isLoaded = false
    var isReady = false
    /**
     * Baseline for the elapsed-time values in the internal logs, set on each attach.
     */
    internal var launchedTimeMs: Long = 0L

    /**
     * Holds the model state collection so that onDetachedFromWindow can stop it.
     */
    private var collectJob: Job? = null

    /**
     * Callbacks set before attach are kept. Otherwise they are taken from
     * PLYPresentationManager.propertiesLoaded on attach. The loaded callback is nulled after its
     * first call, so it fires at most once with either true or false, and onViewDestroyed clears
     * all three.
     */
    internal var callbackPaywallLoaded: ((isLoaded: Boolean) -> Unit)? = null
    private var callbackPaywallClose: (() -> Unit)? = null
    private var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Set by the lifecycle onCreate when the owner is an Activity, and preferred over the context
     * lookup in getActivity.
     */
    private var lifecycleActivity: Activity? = null
    /**
     * Guards onLoaded and display against running twice for one presentation. refreshPresentation
     * resets it to false.
     */
    internal var viewLoaded = false
    /**
     * Makes onViewDestroyed run once, since onPause can invoke detach handling before the real
     * detach happens.
     */
    private var closed = false
    /**
     * Set by close(true) and read on detach to ask the controller to close all presentations.
     */
    private var sendCloseAction = false

    /**
     * The button is hidden unless forceDisplay is set, when the button is flagged invisible or the
     * view properties disable the close button. Otherwise it is positioned by alignment, wired to
     * run the button's actions, margined by window insets, and styled. Its children are then
     * rebuilt in an order that follows iconAlignment.
     */
    private fun displayHeaderButton(headerButton: HeaderButton, forceDisplay: Boolean = false) {
        // The comparisons use == false, so a null isVisible or null viewProperties still lets the
        // button show.
        if (!forceDisplay && (headerButton.isVisible == false || model.viewProperties?.displayCloseButton == false)) {
            buttonContainer?.visibility = GONE
            return
        }
        buttonContainer?.let { container ->
            (container.layoutParams as LayoutParams).apply {
                // LEADING maps to START and TRAILING to END, and every other alignment centres the
                // button horizontally.
                gravity = when (headerButton.alignment) {
                    PLYHeaderButtonAlignment.LEADING -> Gravity.START
                    PLYHeaderButtonAlignment.TRAILING -> Gravity.END
                    else -> Gravity.CENTER_HORIZONTAL
                }
                // The params object is reassigned so the changed gravity is applied.
                container.layoutParams = this
            }
        }
        buttonContainer?.apply {
            onClick {
                // Actions run in this view's scope on the main thread, one click at a time per
                // launch.
                launch {
                    runHeaderButtonActions(headerButton)
                }
            }

            // The top system-bar inset becomes the top margin, and the right navigation-bar inset
            // is used for both start and end margins, which keeps the button's offset symmetric.
            // API 30 and above use typed insets, while older releases use the system-window inset
            // values.
            setOnApplyWindowInsetsListener { _, insets ->
                val topPadding: Int
                val rightInset: Int
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val systemBarsInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    topPadding = systemBarsInsets.top
                    val navigationBarsInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    rightInset = navigationBarsInsets.right
                } else {
                    topPadding = insets.systemWindowInsetTop
                    rightInset = insets.systemWindowInsetRight
                }

                (layoutParams as LayoutParams).apply {
                    topMargin = topPadding
                    marginEnd = rightInset
                    marginStart = rightInset
                    layoutParams = this
                }

                // The insets are returned unconsumed, so the content layout's own insets listener
                // still receives them.
                insets
            }
        }
        headerButton.text?.let { text ->
            buttonText?.text = text.text
            // A missing size falls back to 14, and black is passed as the colour fallback.
            buttonText?.textSize = text.size?.toFloat() ?: 14f
            buttonText?.setTextColor(parseColor(text.colors?.color(), Color.BLACK))
        }
        // The default icon is only tinted. A custom icon is loaded through the shared Coil loader
        // at its size, or 24 when no size is given, converted with px().
        if (headerButton.displayDefaultIcon == true)
            buttonIcon?.imageTintList = ColorStateList.valueOf(parseColor(headerButton.defaultIconTints?.color(), Color.BLACK))
        else headerButton.icon?.let { icon ->
            buttonIcon?.let { iconView ->
                PLYManager.coilImageLoader.enqueue(
                    ImageRequest.Builder(iconView.context)
                        .data(icon.url?.url())
                        .target(iconView)
                        .size((icon.size ?: 24).px())
                        .build())
            }
        }
        // The same icon and text views are detached and re-added, which lets their order change on
        // each call.
        buttonContainer.removeAllViews()
        val space = Space(context).apply {
            minimumWidth = headerButton.spacerSize.px()
        }
        // LEADING gives icon, spacer, text. TRAILING and CENTER both give text, spacer, icon.
        val orderOfViews = when (headerButton.iconAlignment) {
            PLYHeaderButtonAlignment.LEADING -> listOf(buttonIcon, space, buttonText)
            PLYHeaderButtonAlignment.TRAILING, PLYHeaderButtonAlignment.CENTER -> listOf(buttonText, space, buttonIcon)
        }
        // Views whose lookup returned null are skipped.
        orderOfViews.forEach { if (it != null) buttonContainer.addView(it) }

        buttonText?.isVisible = headerButton.text != null
        buttonIcon?.isVisible = headerButton.displayDefaultIcon == true || headerButton.icon != null
        // The spacer shows only when both a text and an icon are shown, so a lone text or icon
        // gets no gap.
        space.isVisible = headerButton.text != null && (headerButton.displayDefaultIcon == true || headerButton.icon != null)
        buttonContainer.visibility = VISIBLE
        // Insets are requested again so the listener set above runs and applies the margins right
        // away.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onAttachedToWindow() {
        // The observer registered here is removed in onDetachedFromWindow.
        super.onAttachedToWindow()
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        PLYSessionManager.startSDK()

        val applicationContext = context.applicationContext
        // The model holds the application context, and the activity is passed separately and
        // cleared in the lifecycle onDestroy.
        model = PLYPresentationViewModel(applicationContext)
        getActivity()?.let { model.setActivity(it) }

        launchedTimeMs = System.currentTimeMillis()

        // The controller's slot is checked first, and otherwise the Bundle's "properties" entry is
        // read with the typed getParcelable on API 33 and above.
        val savedViewProperties = PLYPresentationViewController.savedViewProperties
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getParcelable(
                    "properties",
                    PLYPresentationProperties::class.java
                )
            } else arguments?.getParcelable<PLYPresentationProperties>("properties")

        model.viewProperties = savedViewProperties
        // The slot is one-shot, so a later view does not pick up these properties.
        PLYPresentationViewController.savedViewProperties = null

        // Collection starts before any loading, so states emitted during the fetch are handled.
        collectJob = launch {
            model.state.collect { onStateChanged(it) }
        }

        // The content stays invisible with the spinner showing until showLoadedView.
        contentLayout.visibility = INVISIBLE
        contentLoadingProgress.isVisible = true
        // A recreated view falls back to savedState colours, so it keeps its previous look before
        // the presentation arrives. White is passed as parseColor's fallback.
        val backgroundColor = model.viewProperties?.backgroundColor ?: savedState?.backgroundColor
        if (backgroundColor != null) {
            setBackgroundColor(parseColor(backgroundColor, Color.WHITE))
        }
        val progressColor = model.viewProperties?.progressColor ?: savedState?.progressColor
        if (progressColor != null) {
            // When no progress colour is given, the library's loading colour resource, resolved
            // with the activity theme, tints the spinner.
            contentLoadingProgress.indeterminateTintList = parseColor(progressColor, ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, getActivity()?.theme)).let { ColorStateList.valueOf(it) }
        } else {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, getActivity()?.theme))
        }
        // The content is padded by the bottom system inset. clipToPadding false lets children draw
        // into that padded area.
        contentLayout?.setOnApplyWindowInsetsListener { _, insets ->
            val bottomInset = insets.systemWindowInsetBottom

            contentLayout.setPaddingRelative(0, 0, 0, bottomInset)
            contentLayout.clipToPadding = false
            insets
        }

        // Callbacks set before attach win. Otherwise they are taken from the loaded presentation
        // properties.
        if (callbackPaywallClose == null) callbackPaywallClose = PLYPresentationManager.propertiesLoaded?.onClose
        if (callbackPaywallLoaded == null) callbackPaywallLoaded = PLYPresentationManager.propertiesLoaded?.onLoaded
        if (callbackResultHandler == null) callbackResultHandler = PLYPresentationManager.propertiesLoaded?.resultHandler

        // An existing presentationId is kept. Otherwise cachedPresentationId and then savedState's
        // id are used. For example, a null presentationId with a cachedPresentationId of "a"
        // becomes "a". If viewProperties is null, copy is skipped and it stays null.
        val fallbackPresentationId = model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
        model.viewProperties = model.viewProperties?.copy(presentationId = model.viewProperties?.presentationId ?: fallbackPresentationId)

        launch {
            // A failed configuration check closes the paywall through the controller instead of
            // loading.
            if(!model.verifyConfiguration()) {
                PLYPresentationViewController.close()
                return@launch
            }
            // A null result from the cache lookup makes refreshPresentation fetch through the
            // model.
            val cachedPresentation = PLYPresentationManager.findCachedPresentation(model.viewProperties?.requestId, model.viewProperties?.presentationId, model.viewProperties?.placementId)
            refreshPresentation(cachedPresentation)
        }
    }

    /**
     * Runs on the main thread, since the collector is launched in this scope. Suspending work is
     * launched rather than awaited, so collection is never blocked.
     */
    internal fun onStateChanged(state: PresentationViewState) {
        when(state) {
            is PresentationViewState.ConfirmPurchase -> confirmPurchase(
                state.name,
                state.plan,
                state.offer,
                state.onCancelled
            )
            is PresentationViewState.DisplayAlert -> displayAlert(state.alert)
            PresentationViewState.Loaded -> onLoaded()
            // reset is false here, while onLoaded passes true for the first selection.
            PresentationViewState.DefaultPlanLoaded -> launch { applySelectedForPlan(false) }
            is PresentationViewState.OpenPresentation -> openPresentation(state.id)
            is PresentationViewState.OpenPlacement -> openPlacement(state.id)
            PresentationViewState.RefreshPresentation -> launch { refreshPresentation(null) }
            PresentationViewState.RestoreState -> restoreState()
            is PresentationViewState.SelfClose -> close(state.all)
            PresentationViewState.Empty -> Unit
            // Reports a failed load once. Nulling the callback stops showLoadedView from later
            // reporting true.
            PresentationViewState.LoadFailure -> {
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }
            is PresentationViewState.OpenExternalDeepLink -> launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(state.url)), state.url)
            is PresentationViewState.OpenPDF -> openPDFUrl(context, state.url)
            // The promo code screen is opened from the store manager's URL.
            PresentationViewState.OpenPromoCode -> launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)), "store for promo code")
            is PresentationViewState.OpenWebView -> try {
                // Store URLs are tried in an external app first and fall back to the in-app web
                // view when nothing handles them. Other URLs use the TV link screen on TV and the
                // web view elsewhere. The title falls back to the URL's host, then to an empty
                // string.
                if (state.url.startsWith("https://play.google.com")) {
                    try {
                        // Started here rather than through launchIntent, which would swallow the
                        // ActivityNotFoundException that falls back to the web view.
                        Intent(Intent.ACTION_VIEW).apply { data = state.url.toUri() }.run {
                            // Without an activity, the application context is used, and it needs
                            // the new-task flag.
                            getActivity()?.startActivity(this) ?: context.startActivity(addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    } catch (e: ActivityNotFoundException) {
                        PLYLogger.e("No activity found to handle url: ${state.url}", e)
                        launchIntent(PLYWebViewActivity.newIntent(context, state.url, state.title ?: state.url.toUri().host ?: ""), state.url)
                    }
                } else if(context.isTV()) launchIntent(PLYTVLinkActivity.newIntent(context, state.url, state.title ?: state.url.toUri().host ?: ""), state.url)
                else launchIntent(PLYWebViewActivity.newIntent(context, state.url, state.title ?: state.url.toUri().host ?: ""), state.url)
            } catch (e: ActivityNotFoundException) {
                PLYLogger.e("Unable to display ${state.url}", e)
            }
            is PresentationViewState.Purchase -> model.preparePurchase(getActivity(), state.plan, state.offer)
        }
    }

    /**
     * all=true defers a controller-wide selfClose until detach. A close callback, when set, takes
     * over closing. Without one the view removes itself from its parent, which leads to detach and
     * cleanup.
     */
    private fun close(all: Boolean) {
        if (all) sendCloseAction = true
        callbackPaywallClose?.invoke()
            ?: (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Shows the spinner, takes the cached presentation or fetches one with the arguments' template
     * and display mode, stores it in the model, starts its session and renders it. If the fetch
     * yields null, it returns with the spinner still visible.
     */
    private suspend fun refreshPresentation(cachedPresentation: PLYInternalPresentation?) {
        viewLoaded = false
        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis() - launchedTimeMs}")

        // View state is touched only while attached, since a refresh can also be requested through
        // the state flow.
        if (isAttachedToWindow) {
            contentLayout.visibility = INVISIBLE
            contentLoadingProgress.isVisible = true
        }
        // The string must name a PLYPresentationDisplayMode constant, because valueOf throws for
        // any other name.
        val displayModeStr = arguments?.getString("displayMode") ?: "DEFAULT"

        val presentation = cachedPresentation
            ?: model.getPresentation(arguments?.getString("template"), PLYPresentationDisplayMode.valueOf(displayModeStr)) ?: return

        isReady = true
        // Plans recorded on PLYEvent are cleared before the new presentation's plans are used.
        PLYEvent.clearPlans()

        model.presentation = presentation
        model.setProperties(PresentationProperties(presentation))

        // Storing the vendorId means a later save or recreation carries the presentation that was
        // actually shown.
        model.viewProperties = model.viewProperties?.copy(presentationId = presentation.vendorId)
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        // The savedState fallbacks are no longer needed once a presentation is in hand.
        savedState = null
        display(presentation)
    }

    /**
     * Runs on the main thread and is skipped when detached or already loaded. The root component's
     * view fills the content layout, containers are registered with the controller, and the
     * component-displayed work runs on the Default dispatcher.
     */
    private fun display(presentation: PLYInternalPresentation) = launch {
        if (!isAttachedToWindow || viewLoaded) return@launch

        PLYLogger.internalLog("Display called in ${System.currentTimeMillis() - launchedTimeMs}")

        setBackgroundColor(parseColor(presentation.backgroundColor(), Color.WHITE))
        contentLayout.setBackgroundColor(parseColor(presentation.backgroundColor(), Color.WHITE))
        contentLayout.removeAllViews()
        presentation.rootComponent()?.let { rootComponent ->
            getComponentView(contentLayout, rootComponent)?.let { view ->
                view.componentView?.let { componentView ->
                    componentView.layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    if (view is ContainerView) PLYPresentationViewController.addContainer(view)
                    contentLayout.addView(componentView)

                    launch(Dispatchers.Default) {
                        onComponentDisplayed()
                    }

                }
            }
        }
        // The warning is logged on every display while the user is anonymous and no paywall action
        // handler is set.
        if (Fenteno.isAnonymous() && PLYPresentationViewController.paywallActionHandler == null) {
            PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
        }
    }

    /**
     * Nothing is shown while detached or hidden. contentMessage overrides the content key. The
     * dismiss action runs only if the view is still attached and visible when the button is
     * tapped.
     */
    private fun displayAlert(alert: PLYAlertMessage) {
        if (!isAttachedToWindow || !isVisible) return

        val title = context.plyString(alert.titleKey)
        val buttonWording = context.plyString(alert.buttonKey)
        val contentMessage = alert.contentMessage ?: context.plyString(alert.contentKey)

        val onDismiss = {
            if (isAttachedToWindow && isVisible) alert.onDismiss()
        }
        // A custom UI handler receives the alert, this view, the activity and a lambda that shows
        // the default dialog. The progress is hidden first, and without a handler the default
        // dialog is shown directly.
        Fenteno.uiHandler?.let { uiHandler ->
            model.hideProgress()
            uiHandler.onAlert(
                alert,
                this,
                getActivity()
            ) { displayMessage(title, contentMessage, buttonWording, onDismiss) }
        } ?: run { displayMessage(title, contentMessage, buttonWording, onDismiss) }
    }

    /**
     * A dialog needs an activity, so without one nothing is shown. It is not cancelable, so only
     * the button closes it and the dismiss callback always runs before dismissal. A null button
     * title falls back to the platform OK string.
     */
    private fun displayMessage(
        title: String?,
        message: String?,
        buttonTitle: String?,
        dismissCallback: (() -> Unit)?
    ) {
        val activity = getActivity()
        if (!isAttachedToWindow || activity == null) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                buttonTitle
                    ?: context.plyString(android.R.string.ok),
                { dialogInterface, _ ->
                    dismissCallback?.invoke()
                    dialogInterface.dismiss()
                })
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * The view counts as root when the controller has no listeners. Any exception while reading
     * them also counts as root.
     */
    private fun isRootView() = try {
        PLYPresentationViewController.listeners.isEmpty()
    } catch (e: Throwable) { true }

    /**
     * The store name is formatted into the content string. Continue purchases through PLYManager
     * only if the activity is not finishing, and Cancel runs onCancelled. Without an activity no
     * dialog appears and neither callback runs.
     */
    private fun confirmPurchase(
        store: String,
        plan: PLYPlan?,
        promoOffer: PLYPromoOffer?,
        onCancelled: (() -> Unit)?
    ) {
        getActivity()?.let { activity ->
            AlertDialog.Builder(activity)
                .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
                .setMessage(
                    String.format(
                        context.plyString(R.string.ply_modal_change_plan_different_store_content),
                        store
                    )
                )
                .setPositiveButton(
                    context.plyString(R.string.ply_modal_change_plan_different_store_continue_button)
                ) { dialogInterface, _ ->
                    if (!activity.isFinishing) PLYManager.purchase(activity, plan, promoOffer)
                    else PLYLogger.e("No activity found as host of Fenteno paywall view")
                    dialogInterface.dismiss()
                }
                .setNegativeButton(
                    context.plyString(R.string.ply_modal_change_plan_different_store_cancel_button),
                    { dialogInterface, _ ->
                        onCancelled?.invoke()
                        dialogInterface.dismiss()
                    })
                .create()
                .show()
        }

    }

    /**
     * On TV this view gives up focus and blocks its descendants until restoreState. The current
     * presentation is marked hidden and the store state reset, then a PLYActivity opens the
     * presentation with the same display mode and the current presentation's colours.
     */
    private fun openPresentation(id: String) {
        if (!isAttachedToWindow) return
        if (context.isTV()) isFocusable = false
        if (context.isTV()) isFocusableInTouchMode = false
        if (context.isTV()) descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        PLYPresentationViewController.current?.onHidden()
        PLYStoreManager.updateState(State.Empty)

        val displayModeStr = arguments?.getString("displayMode") ?: "DEFAULT"

        launchIntent(PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                presentationId = id,
                displayMode = PLYPresentationDisplayMode.valueOf(displayModeStr),
                backgroundColor = PLYPresentationViewController.current?.presentation?.backgroundColor(),
                closeButtonColor = PLYPresentationViewController.current?.presentation?.closeButtonColor(),
            )))
    }

    /**
     * Same flow as openPresentation, except the new activity is addressed by placement id.
     */
    private fun openPlacement(id: String) {
        if (!isAttachedToWindow) return
        if (context.isTV()) isFocusable = false
        if (context.isTV()) isFocusableInTouchMode = false
        if (context.isTV()) descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        PLYPresentationViewController.current?.onHidden()
        PLYStoreManager.updateState(State.Empty)

        val displayModeStr = arguments?.getString("displayMode") ?: "DEFAULT"

        launchIntent(PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                placementId = id,
                displayMode = PLYPresentationDisplayMode.valueOf(displayModeStr),
                backgroundColor = PLYPresentationViewController.current?.presentation?.backgroundColor(),
                closeButtonColor = PLYPresentationViewController.current?.presentation?.closeButtonColor(),
            )))
    }

    /**
     * Undoes the TV focus changes made by openPresentation or openPlacement and marks the current
     * presentation displayed again.
     */
    private fun restoreState() {
        if (!isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }
        PLYPresentationViewController.current?.onDisplayed()
    }

    /**
     * Called from the Loaded state on the main thread or from the timeout on the Default
     * dispatcher. viewLoaded is set before launching, and the launch moves the work onto the main
     * thread. The steps are dimension constraints, displayed notification, the default plan with
     * reset, each select's default option, and then onLoadedPlans.
     */
    internal fun onLoaded() {
        if (viewLoaded) return
        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis() - launchedTimeMs}")

        // Only the first display in a session records its start time.
        if (PLYSessionManager.displayedStartedAt == null) PLYSessionManager.displayedStartedAt = Date()

        viewLoaded = true
        launch {
            PLYPresentationViewController.applyDimensionsConstraints()
            PLYPresentationViewController.current?.onDisplayed()
            applySelectedForPlan(true)
            model.presentation?.selects?.forEach { select ->
                PLYPresentationViewController.applySelectedForOptions(select.id, select.default)
            }
            PLYLogger.internalLog("Finished apply selected for Plan after ${System.currentTimeMillis() - launchedTimeMs}")
            launch(Dispatchers.Default) {
                onLoadedPlans()
            }
            ViewCompat.requestApplyInsets(this@PLYPresentationView)

            launch {
                onLoadedPlans()
            }

            // If plans exist but no store products were loaded, products are fetched once more.
            // Labels are refreshed on success, and a StoreProductFetchFailed event is emitted
            // otherwise.
            if (!PLYProductsManager.hasStoreProducts() && !model.presentation?.plans().isNullOrEmpty()) {
                PLYLogger.w("Trying again to retrieve ${PLYStoreManager.getStoreType()} products to purchase")
                Fenteno.allProducts()
                if (PLYProductsManager.hasStoreProducts()) {
                    PLYPresentationViewController.updateAllLabels()
                } else {
                    PLYLogger.w("No products were found in ${PLYStoreManager.getStoreType()} to purchase")
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
                }
            }

            if (getDeviceType(context) == "TV") {
                PLYPresentationViewController.setupFocus()
            }
        }
    }

    /**
     * The current selection is cleared before the presentation's default plan is applied. reset is
     * passed through unchanged.
     */
    private suspend fun applySelectedForPlan(reset: Boolean) {
        PLYPresentationViewController.current?.selectedPlanId = null
        PLYPresentationViewController.applySelectedForPlan(null, PLYPresentationViewController.current?.presentation?.defaultPlanVendorId, reset)
    }

    /**
     * Applies the presentation's default presentation vendor id as the selected presentation.
     */
    private suspend fun applySelectedPresentation() {
        val template = PLYPresentationViewController.current?.presentation?.defaultPresentationVendorId
        PLYPresentationViewController.applySelectedForPresentation(null, template)
        PLYLogger.internalLog("Finished apply selected for Presentation after ${System.currentTimeMillis() - launchedTimeMs}")
    }

    /**
     * Runs once the default plan is selected: the default presentation is applied, then the view is
     * revealed on the main thread. onLoaded launches it twice; showLoadedView's one-time work runs
     * once.
     */
    private suspend fun onLoadedPlans() {
        applySelectedPresentation()
        withContext(Dispatchers.Main) { showLoadedView(this@PLYPresentationView) }
    }

    /**
     * Runs off the main thread once the root component is added: the model reports Loaded when the
     * paywall's images are in, and checkLoadTimeout loads it after 1 s anyway.
     */
    private suspend fun onComponentDisplayed() {
        model.componentDisplayed()
        checkLoadTimeout()
    }

    /**
     * If images arrive at 400 ms, the model's Loaded state has already set viewLoaded and this
     * does nothing. If they take 3 s, onLoaded is forced at 1000 ms.
     */
    private suspend fun checkLoadTimeout() {
        delay(1000L)
        if (!viewLoaded) {
            PLYLogger.internalLog("Load display from timeout in ${System.currentTimeMillis() - launchedTimeMs}")
            onLoaded()
        }
    }

    /**
     * The one-time part shows the header button after its delay, sends the viewed event, updates
     * session counters and reports loaded. Hiding the spinner and showing the content happen on
     * every call.
     */
    private fun showLoadedView(scope: CoroutineScope) {
        if (!isLoaded) {
            PLYPresentationViewController.current?.presentation?.headerButton()?.let { headerButton ->
                scope.launch {
                    delay(headerButton.delay)
                    displayHeaderButton(headerButton)
                }
            }

            if (!PLYPresentationViewController.isChangingOrientation) {
                // No viewed event is sent for a view recreated by an orientation change.
                PLYEventManager.newEvent(
                    PLYEvent.PresentationViewed(
                        PLYPresentationManager.networkRequestDuration
                    )
                )
            } else {
                // Cleared here, so the next load sends its viewed event again.
                PLYPresentationViewController.isChangingOrientation = false
            }
            // The session count and last-displayed markers are updated only in the one-time
            // branch, so a repeated call does not count the view twice.
            PLYSessionManager.numberOfPresentationsDisplayed++
            PLYSessionManager.lastPresentationDisplayedAt = Date()
            model.presentation?.id?.let { PLYSessionManager.lastPresentationDisplayed = it }
            model.presentation?.placementId?.let { PLYSessionManager.lastPlacementDisplayed = it }
            callbackPaywallLoaded?.invoke(true)
            callbackPaywallLoaded = null
            isLoaded = true
        }

        contentLoadingProgress.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE

        PLYLogger.internalLog("View visible in ${System.currentTimeMillis() - launchedTimeMs}")
    }

    /**
     * Actions are started one after another in list order, each with a null argument.
     */
    private suspend fun runHeaderButtonActions(headerButton: HeaderButton) {
        headerButton.actions().forEach { action ->
            action.start(null)
        }
    }

    private fun resetStoreState() {
        PLYStoreManager.updateState(State.Empty)
    }

    /**
     * Runs once per view. For a root view that is not changing configuration, a missing result
     * defaults to CANCELLED with no plan, the result handler is called, the session is closed and
     * shared state and the image memory cache are cleared. Callbacks are always dropped, and a
     * presentation still below this one gets its session restarted.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true
        // Cleanup runs on fentenoScope, independent of this view's job.
        fentenoScope.launch {
            PLYPresentationViewController.onViewDestroyedCleanup()
        }
        resetStoreState()
        // A configuration change only recreates the paywall: its session, result and shared state
        // are kept for the real dismissal.
        if (isRootView() && getActivity()?.isChangingConfigurations != true) {
            // A result recorded by a purchase is kept. Only a missing result becomes CANCELLED.
            if (PLYPresentationViewController.purchaseResult == null) {
                PLYPresentationViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYPresentationViewController.planToBuy = null
            }
            (callbackResultHandler ?: PLYPresentationViewController.defaultCallbackResultHandler)?.let { resultHandler ->
                PLYPresentationViewController.purchaseResult?.let { result ->
                    resultHandler(
                        result,
                        PLYPresentationViewController.planToBuy
                    )
                }
            }

            PLYPresentationManager.sessionClosed()

            PLYPresentationViewController.purchaseResult = null
            PLYPresentationManager.propertiesLoaded = null
            // The image memory cache is emptied only when the root paywall really closes.
            PLYManager.coilImageLoader.memoryCache?.clear()
        }
        callbackPaywallClose = null
        callbackPaywallLoaded = null
        callbackResultHandler = null

        // Remaining listeners mean another presentation is underneath. The last one becomes the
        // active session again and gets its focus and state restored.
        if (PLYPresentationViewController.listeners.isNotEmpty()) {
            PLYPresentationViewController.listeners.lastOrNull()?.presentation?.let {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(it))
                if (getDeviceType(context) == "TV" && isAttachedToWindow) {
                    PLYPresentationViewController.setupFocus()
                }
                fentenoScope.launch {
                    if(isAttachedToWindow) PLYPresentationViewController.restoreState()
                }
            }
        }
    }

    /**
     * Because the observer is added in onAttachedToWindow, Lifecycle delivers the missed onCreate
     * at registration, so the activity is captured right away.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        if (owner is Activity) {
            lifecycleActivity = owner
        }
    }

    /**
     * onStart and onStop mark the current presentation displayed or hidden as the host becomes
     * visible or stops.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYPresentationViewController.current?.onDisplayed()
    }

    /**
     * A finishing activity with no savedState is a real dismissal, so cleanup runs now. The closed
     * flag stops it running again at the real detach.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        val activity = getActivity()
        if (activity != null && activity.isFinishing && savedState == null) {
            PLYLogger.d("Lifecycle onPause with activity finishing detected, Fenteno screen will close")
            onDetachedFromWindow()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYPresentationViewController.current?.onHidden()
    }

    /**
     * Drops the activity references so neither the view nor the model keeps the destroyed
     * activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        lifecycleActivity = null
        model.setActivity(null)
    }

    /**
     * Stops observing the lifecycle, tells the model whether this is a configuration change, stops
     * state collection, runs cleanup, and finally closes all presentations if close(true) asked
     * for it.
     */
    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        model.destroy(getActivity()?.isChangingConfigurations == true)
        collectJob?.cancel()
        onViewDestroyed()
        if(sendCloseAction) PLYPresentationViewController.selfClose(true)
        super.onDetachedFromWindow()
    }

    /**
     * Across a configuration change the state is also kept in the companion, since the recreated
     * view gets a new id and the framework restores nothing into it.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? {
        // Before the first attach there is no model, so only the framework state is saved.
        if (!::model.isInitialized) return super.onSaveInstanceState()
        // The background colour prefers the view properties and falls back to the presentation's
        // own colour.
        return SavedState(super.onSaveInstanceState(), model.viewProperties?.backgroundColor ?: model.presentation?.backgroundColor(),
            model.viewProperties?.progressColor, model.viewProperties?.presentationId)
            .also { if (getActivity()?.isChangingConfigurations == true) savedState = it }
    }

    /**
     * Launch external intent
     * @param intent
     * @param errorInfo Information about what is passed through the intent in case of error
     */
    private fun launchIntent(intent: Intent, errorInfo: String? = null) {
        // Any failure to start the intent is caught and logged with errorInfo.
        try {
            getActivity()?.startActivity(intent)
                ?: run {
                    // Assigning flags replaces any flags the intent already carried.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK // context is not an activity, the new task flag is needed
                    context.startActivity(intent)
                }
        } catch (e: Throwable) {
            PLYLogger.e("Unable to open $errorInfo", e)
        }
    }

    /**
     * The lifecycle-captured activity is preferred over the lookup through the context.
     */
    private fun getActivity(): Activity? = lifecycleActivity ?: getActivity(context)

    /**
     * Carries the parent state plus background colour, progress colour and presentation id, any of
     * which may be null.
     */
    private class SavedState : BaseSavedState {
        val backgroundColor: String?
        val progressColor: String?
        val presentationId: String?
        private val parcelable: Parcelable?

        constructor(parcelable: Parcelable?, backgroundColor: String?, progressColor: String?, presentationId: String?) : super(parcelable) {
            this.parcelable = parcelable
            this.backgroundColor = backgroundColor
            this.progressColor = progressColor
            this.presentationId = presentationId
        }

        // The write order, parcelable and then three strings, must match the read order in
        // createFromParcel.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(parcelable, flags)
            dest.writeString(backgroundColor)
            dest.writeString(progressColor)
            dest.writeString(presentationId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(
                        source.readParcelable(SavedState::class.java.classLoader),
                        source.readString(),
                        source.readString(),
                        source.readString())
                }

                // Required by the Parcelable.Creator contract, and it returns an array with every
                // slot null.
                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
