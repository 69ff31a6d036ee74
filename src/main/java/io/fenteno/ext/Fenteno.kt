/*
 * Acts as the public entry point of the SDK: a singleton that holds app-facing settings and
 * listeners and forwards each call to manager and storage objects. Builder.build copies its
 * settings onto this object and onto PLYManager and PLYStoreManager, and start() then runs
 * PLYManager.configure in a fentenoScope coroutine. Callback overloads launch on Dispatchers.Main
 * inside fentenoScope, call the matching suspend function and pass any throwable to the error
 * callback. Listener-interface overloads only adapt to those lambda overloads. Purchase and
 * restore calls check runningMode, then register result and error handlers on PLYStoreManager
 * before PLYManager starts the flow.
 */
package io.fenteno.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.fenteno.R
import io.fenteno.billing.Store
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYDeeplinkManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.toISO8601
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment

import java.time.Instant
import java.util.Date
import java.util.EnumMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Suppresses the lint warning about static fields that may hold Context-bearing objects, such as
 * playerView and the listeners; close() sets most of them back to null.
 */
@SuppressLint("StaticFieldLeak")
object Fenteno {

    /**
     * In the code shown, only Builder.build assigns this, so it stays null until a Builder has
     * been built.
     */
    internal var apiKey: String? = null

    /**
     * Being internal, only code inside the module can post to this; apps get the read-only view
     * from livePurchase().
     */
    internal val mutableDataPurchase = MutableLiveData<Any?>()

    @JvmStatic
    var uiHandler: PLYUIHandler? = null
    @JvmStatic
    var eventListener: EventListener? = null
    @JvmStatic
    var purchaseListener: PurchaseListener? = null
    @JvmStatic
    var userAttributeListener:UserAttributeListener? = null

    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            // The setter doesn't compare old and new values, so assigning the current environment
            // again still resets the network once the SDK is initialized.
            field = value

            // SDK is already initialized, so the network must be reset
            if(PLYManager.isInitialized)
                PLYManager.resetNetwork()
        }

    @JvmStatic
    var recordLogs = false

    @JvmStatic
    var playerView: Any? = null

    @JvmStatic
    var lottieView: (() -> ImageView)? = null

    @JvmStatic
    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    /**
     * Because of lazy, storage is read on first access only, and that value is returned for the
     * rest of the object's life even if storage later changes.
     */
    @JvmStatic
    val anonymousUserId: String by lazy { PLYManager.storage.anonymousUserId }

    @JvmStatic
    var networkTimeOut: Long = 10

    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    @JvmStatic
    val sdkVersion = "5.0.5"
    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE
    @JvmStatic
    var sdkBridgeVersion: String? = null

    @JvmStatic
    var language: Locale? = null

    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Full

    @JvmStatic
    var readyToOpenDeeplink: Boolean = false
        set(value) {
            // Assigning either true or false calls openDeepLinks once the SDK is initialized;
            // before that, only the flag is stored.
            field = value
            if(PLYManager.isInitialized)
                PLYDeeplinkManager.openDeepLinks()
        }

    @JvmStatic
    fun userLogin(userId: String, callback: ((Boolean) -> Unit)? = null) {
        // Passing a non-null id resets the user to that id; userLogout uses the same call with
        // null.
        PLYUserManager.resetUser(userId, callback)
    }

    /**
     * Logs the current user out by resetting the user
     */
    @JvmStatic
    fun userLogout() {
        PLYUserManager.resetUser(null, null)
    }

    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        // Each call adds one more logger, and nothing here removes them.
        PLYLogger.loggers.add(logging)
    }

    @JvmStatic
    fun livePurchase(): LiveData<Any?> = mutableDataPurchase

    fun getPurchaseStateLiveData(): LiveData<PLYPurchaseState?> = PLYStoreManager.getPurchaseStateLiveData()

    /**
     * Returns the current [StateFlow] for the [PLYPurchaseState]
     */
    fun getPurchaseState(): StateFlow<PLYPurchaseState?> = PLYStoreManager.purchaseState

    @JvmStatic
    fun start() {
        // The overload below has a default argument but no @JvmOverloads, so this explicit
        // no-argument form is what Java callers get.
        start(null)
    }

    @JvmStatic
    fun start(initialized: ((Boolean, PLYError?) -> Unit)? = null) {

        PLYLogger.d("Start SDK")

        // start returns at once, and configuration runs in the coroutine. An exception from
        // configure is logged and reported as initialized(false, PLYError.Unknown), so the
        // callback still fires on failure.
        fentenoScope.launch {
            try {
                PLYManager.configure(initialized)
            } catch (e: Exception) {
                PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
                initialized?.invoke(false, PLYError.Unknown(e))
            }
        }
    }

    @JvmStatic
    fun close() {
        // Listeners and the player view are cleared before PLYManager.close(), so callbacks raised
        // while closing no longer reach the app.
        eventListener = null
        uiHandler = null
        purchaseListener = null
        playerView = null
        PLYManager.close()
    }

    @JvmStatic
    @JvmOverloads
    fun presentationView(
        context: Context,
        placementId: String? = null,
        properties: PLYPresentationProperties = PLYPresentationProperties(),
        callback: PLYProductViewResultCallback? = null,
    ): PLYPresentationView {
        // A non-null placementId overrides the one in properties. For example, "onboarding" with
        // properties holding "home" gives "onboarding", and null keeps "home".
        return getPresentationView(
            context = context,
            properties = properties.copy(
                placementId = placementId ?: properties.placementId
            ),
            callback = callback
        )
    }

    /**
     * Same merge of placementId as the public overload, plus a displayMode that only code inside
     * the module can pass.
     */
    internal fun presentationView(
        context: Context,
        placementId: String? = null,
        properties: PLYPresentationProperties = PLYPresentationProperties(),
        displayMode: PLYPresentationDisplayMode,
        callback: PLYProductViewResultCallback? = null,
    ): PLYPresentationView {
        return getPresentationView(
            context = context,
            properties = properties.copy(
                placementId = placementId ?: properties.placementId
            ),
            callback = callback,
            displayMode = displayMode
        )
    }

    /**
     * A null vendorId returns null without loading products. Otherwise, every product's plans are
     * flattened into one list and the first plan with an equal vendorId is returned, or null.
     * Errors from allProducts() propagate.
     */
    suspend fun plan(vendorId: String?) = vendorId?.let { vendorId ->
        allProducts()
            .map { it.plans }
            .flatten()
            .firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Always loads products through allProducts() and returns the first product with an equal
     * vendorId, or null if none matches.
     */
    suspend fun product(vendorId: String?) = allProducts().firstOrNull { it.vendorId == vendorId }

    /**
     * Fetches the [PLYPresentation] of a placement ID and passes it to [callback]
     */
    @JvmStatic
    @JvmOverloads
    fun fetchPresentation(
        placementId: String? = null,
        properties: PLYPresentationProperties = PLYPresentationProperties(),
        callback: (PLYPresentation?, PLYError?) -> Unit
    ) {
        // Runs on Dispatchers.Main, so the callback is invoked on the main thread. A PLYError is
        // passed on as it is; any other throwable is wrapped first in Exception and then in
        // PLYError.Unknown.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                callback(
                    fetchAsyncPresentation(properties = properties.copy(placementId = placementId ?: properties.placementId)),
                    null
                )
            } catch (e: Throwable) {
                when (e) {
                    is PLYError -> callback(null, e)
                    else -> callback(null, PLYError.Unknown(Exception(e)))
                }
            }
        }
    }

    /**
     * Notifies Fenteno that one of your own paywalls is displayed
     */
    @JvmStatic
    fun clientPresentationDisplayed(presentation: PLYPresentation) {

        // Only CLIENT presentations are reported. For any other type, an error is logged and
        // nothing is recorded.
        if (presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }

        PLYPresentationManager.presentationDisplayed(presentation)
    }

    @JvmStatic
    fun clientPresentationClosed(presentation: PLYPresentation) {
        // Unlike clientPresentationDisplayed, this forwards every presentation without checking
        // its type.
        PLYPresentationManager.presentationClosed(presentation)
    }

    /**
     * Fetch Fenteno Products when products are ready
     */
    @JvmStatic
    fun allProducts(onSuccess: (List<PLYProduct>) -> Unit, onError: (Throwable) -> Unit) {
        // onSuccess and onError both run on the main thread, and exactly one of them is called per
        // launch.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(allProducts())
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    @JvmStatic
    fun allProducts(callback: ProductsListener) {
        // Adapts the Java-style listener to the lambda overload above.
        allProducts(
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    /**
     * Get all configured products, loading them first if the store products are not available yet
     * Any error raised while loading them is rethrown
     */
    suspend fun allProducts(): List<PLYProduct> {
        // Fast path: once store products are available, the cached list in storage is returned
        // without going to the store manager.
        if (PLYProductsManager.hasStoreProducts())
            return PLYManager.storage.products

        return try {
            // Loads in fentenoScope's context rather than the caller's. The catch below logs and
            // rethrows, so the callback overloads still deliver the error to onError.
            withContext(fentenoScope.coroutineContext) {
                PLYStoreManager.allProducts()
            }
        } catch (e: Throwable) {
            PLYLogger.e("No products found", e)
            throw e
        }
    }

    /**
     * Fetch a single product when products are ready
     */
    @JvmStatic
    fun product(vendorId: String, onSuccess: (PLYProduct?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // Errors raised while loading products, not only those from the lookup, end up in
                // onError; a missing product gives onSuccess(null).
                onSuccess(product(vendorId))
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    @JvmStatic
    fun product(vendorId: String, callback: ProductListener) {
        product(
            vendorId = vendorId,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    /**
     * Fetch a single plan when plans are ready
     */
    @JvmStatic
    fun plan(vendorId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        // This overload accepts a null vendorId, which ends in onSuccess(null). The listener
        // overload below only takes a non-null id.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess(plan(vendorId))
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    @JvmStatic
    fun plan(vendorId: String, callback: PlanListener) {
        plan(
            vendorId = vendorId,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    /**
     * Starts purchase procedure for a given plan
     * @param activity The current activity
     * @param plan The plan to purchase
     * @param onSuccess Called with the purchased plan
     * @param onError Called with the error
     */
    @JvmStatic
    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer? = null, contentId: String? = null, onSuccess: ((PLYPlan) -> Unit)? = null, onError: ((PLYError) -> Unit)? = null) {
        // When the running mode can't validate transactions, onError gets PLYError.Configuration
        // and no handler or contentId is stored. Handlers are registered before
        // PLYManager.purchase so that the result of that call can find them.
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.contentId = contentId
            PLYStoreManager.setPurchaseResultHandler(onSuccess)
            PLYStoreManager.setPurchaseErrorHandler(onError)
            // contentId is kept both on the store manager and on PLYEvent, so it is attached to
            // the purchase and to the events it emits, until PLYStoreManager ends the purchase.
            PLYEvent.contentId = contentId
            PLYManager.purchase(activity, plan, offer)
        } else
            onError?.invoke(PLYError.Configuration)
    }

    /**
     * Returns the session map minus the single "ply_identifiers_as_public_id" key.
     */
    @JvmStatic
    fun getBuiltInAttributes() = PLYSessionManager.sessionStorageToMap().filter { it.key != "ply_identifiers_as_public_id" }

    /**
     * Restore all google play in-app purchases
     * In case of success [PLYPlan] is passed in onSuccess closure
     * @param onSuccess success result closure
     * @param onError failure result closure
     */
    @JvmStatic
    fun restoreAllProducts(onSuccess: ((PLYPlan) -> Unit)? = null, onError: ((PLYError) -> Unit)? = null) {
        // Same gating and handler order as purchase. The false argument marks the non-silent
        // restore, and silentRestoreAllProducts passes true.
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.setPurchaseResultHandler(onSuccess)
            PLYStoreManager.setPurchaseErrorHandler(onError)
            PLYManager.restorePurchases(false)
        } else
            onError?.invoke(PLYError.Configuration)
    }

    /**
     * Silently restore all google play in-app purchases
     * In case of success [PLYPlan] is passed in onSuccess closure
     * @param onSuccess success result closure
     * @param onError failure result closure
     */
    @JvmStatic
    fun silentRestoreAllProducts(onSuccess: ((PLYPlan) -> Unit)? = null, onError: ((PLYError) -> Unit)? = null) {
        if(runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.setPurchaseResultHandler(onSuccess)
            PLYStoreManager.setPurchaseErrorHandler(onError)
            PLYManager.restorePurchases(true)
        } else
            onError?.invoke(PLYError.Configuration)
    }

    /**
     * Synchronizes purchases made outside the Fenteno flow with Fenteno servers
     */
    @JvmStatic
    fun synchronize() {

        // Uses the observe check rather than the validate check. When the check fails, nothing
        // happens and no callback reports it.
        if(runningMode.checkCanObserveTransaction()) {
            PLYManager.synchronizePurchases()
        }
    }

    /**
     * Opens [AlertDialog] with cancellation instruction
     * @param activity context
     */
    @JvmStatic
    fun displaySubscriptionCancellationInstruction(activity: Activity, themeId:Int = 0) {
        val dialogText = SpannableString(activity.plyString(R.string.ply_unsubscribe_google_content))
        // Linkify turns URLs and similar text in the message into link spans inside the
        // SpannableString.
        Linkify.addLinks(dialogText, Linkify.ALL)

        // A themeId of 0 makes AlertDialog.Builder use the context's default alert dialog theme.
        val dialog = AlertDialog.Builder(activity, themeId)
            .setTitle(activity.plyString(R.string.ply_unsubscribe_google_title))
            .setMessage(dialogText)
            .setPositiveButton(activity.plyString(R.string.ply_unsubscribe_google_button)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()

        // The message TextView can only be found once the dialog has been shown. Without
        // LinkMovementMethod, the link spans would not react to taps.
        val message : TextView? = dialog.findViewById(android.R.id.message)
        message?.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun subscriptionsFragment() : PLYPurchaseFragment? {
        // Returns null when the running mode can't validate transactions.
        if(!runningMode.checkCanValidateTransaction()) return null

        // A TV context gets the TV fragment. Any other context, or no context at all, gets the
        // standard fragment. The inner return exits the function directly.
        return PLYManager.getSafeContext()?.let { context ->
            if(context.isTV()) return PLYSubscriptionsTvFragment()
            else PLYSubscriptionsFragment()
        } ?: PLYSubscriptionsFragment()
    }

    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptions(
            invalidateCache = invalidateCache,
            onSuccess = { callback.onSuccess(it) },
            onError = { callback.onFailure(it) }
        )
    }

    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        // Same Main-dispatcher pattern as allProducts: exactly one of the two callbacks runs, on
        // the main thread.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(userSubscriptions(invalidateCache = invalidateCache))
            } catch (e: Throwable) {
                onError.invoke(e)
            }
        }
    }

    /**
     * This method allows you to retrieve the list of active subscriptions.
     */
    suspend fun userSubscriptions(invalidateCache: Boolean = false) = PLYManager.getActiveSubscriptions(invalidateCache)

    fun userSubscriptionsHistory(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptionsHistory(
            invalidateCache = invalidateCache,
            onSuccess = { callback.onSuccess(it) },
            onError =  { callback.onFailure(it) }
        )
    }

    fun userSubscriptionsHistory(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(userSubscriptionsHistory(invalidateCache))
            } catch (e: Throwable) {
                onError.invoke(e)
            }
        }
    }

    /**
     * Fetch the user's expired subscriptions
     */
    suspend fun userSubscriptionsHistory(invalidateCache: Boolean = false): List<PLYSubscriptionData> = PLYManager.getExpiredSubscriptions(invalidateCache)

    /**
     * Reads stored purchases synchronously. Any failure is logged and turned into an empty list,
     * so callers never see an exception from here.
     */
    fun purchaseHistory(): List<PLYPlan> {
        return try {
            PLYPurchasesStorage.purchases()
        } catch (e: Throwable) {
            PLYLogger.e("Unable to retrieve purchase history due to ${e.message}", e)
            emptyList<PLYPlan>()
        }
    }

    fun isPastSubscriber(): Boolean {
        // True if at least one stored plan is a renewing or non-renewing subscription. For
        // example, a history holding only a one-time purchase returns false, as does an empty
        // history or one that failed to load.
        return purchaseHistory().any { plan ->
            plan.type == DistributionType.RENEWING_SUBSCRIPTION || plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }
    }

    @JvmStatic
    fun isDeeplinkHandled(deeplink: Uri): Boolean = PLYDeeplinkManager.handle(deeplink)

    @JvmStatic
    fun getBuiltInAttribute(key: String): Any? = PLYSessionManager.sessionStorageToMap()[key]

    /**
     * Wraps the single pair in an EnumMap so that PLYIntegrationManager receives the same map type
     * as setAttributes.
     */
    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) = PLYIntegrationManager.setAttributes(
        EnumMap(mapOf(Pair(attribute, value)))
    )

    @JvmStatic
    fun setAttributes(attributes: HashMap<Attribute, String?>) = PLYIntegrationManager.setAttributes(
        EnumMap(attributes)
    )

    /**
     * Registers a callback that will be called when an action or an event occurs in the Paywall Screens
     */
    @JvmStatic
    fun setPaywallActionsInterceptor(handler: ((info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, onProcessAction: (Boolean) -> Unit) -> Unit)?) {
        PLYPresentationViewController.setPaywallActionHandler(handler)
    }

    @JvmStatic
    fun setPaywallActionsInterceptor(handler: PLYPaywallActionListener) {
        // Wraps the listener in a lambda and hands the listener's decision straight to
        // onProcessAction.
        PLYPresentationViewController.setPaywallActionHandler { info, action, parameters, onProcessAction ->
            handler.onAction(info, action, parameters) { onProcessAction(it) }
        }
    }

    /**
        Sets the default handler for the results of presentations
     */
    @JvmStatic
    fun setDefaultPresentationResultHandler(handler: (result: PLYProductViewResult, plan: PLYPlan?) -> Unit) {
        PLYPresentationViewController.setDefaultCallbackResultHandler(handler)
    }

    /**
        Send to Fenteno SDK that a subscription only content is consumed.
     */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() = PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())

    @JvmStatic
    fun retrieveLogs(): List<String> = PLYLogger.logs

    @JvmStatic
    fun userAttribute(key: String): Any? = PLYUserDataStorage.getUserAttribute(key)

    @JvmStatic
    fun userAttributes(): Map<String, Any?> = PLYUserDataStorage.getUserAttributes()

    /**
     * Each setUserAttribute overload wraps its value in the matching PLYUserAttributeValue variant
     * before storing it under key.
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: String) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.StringValue(value))

    @JvmStatic
    fun setUserAttribute(key: String, value: Int) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.IntValue(value))

    @JvmStatic
    fun setUserAttribute(key: String, value: Float) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.FloatValue(value))

    @JvmStatic
    fun setUserAttribute(key: String, value: Boolean) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.BooleanValue(value))

    /**
     * Dates are stored as ISO-8601 text via toISO8601, and Instants via Instant.toString, which is
     * also ISO-8601.
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Date) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.DateValue(value.toISO8601()))

    @JvmStatic
    fun setUserAttribute(key: String, value: Instant) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.InstantValue(value.toString()))

    /**
     * The array overloads copy the array into a list before storing it.
     */
    @JvmStatic
    fun setUserAttribute(key: String, values: Array<String>) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.StringArrayValue(values.toList()))

    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Int>) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.IntArrayValue(values.toList()))

    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Float>) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.FloatArrayValue(values.toList()))

    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Boolean>) = PLYUserDataStorage.setUserAttribute(key, PLYUserAttributeValue.BooleanArrayValue(values.toList()))

    @JvmStatic
    @JvmOverloads
    fun incrementUserAttribute(key: String, value: Int = 1) {
        // A missing attribute counts as 0. For example, incrementing an absent key by 1 stores 1,
        // and a stored 4 incremented by 3 stores 7. Any non-Int value logs an error and returns
        // before anything is written, and Int overflow wraps around.
        when (val attribute = userAttribute(key)) {
            is Int -> attribute
            null -> 0
            else -> {
                PLYLogger.e("The user attribute $key is not an integer")
                return
            }
        }.also { setUserAttribute(key, it + value) }
    }

    @JvmStatic
    @JvmOverloads
    fun decrementUserAttribute(key: String, value: Int = 1) {
        // Mirrors incrementUserAttribute. For example, decrementing an absent key by 2 stores -2,
        // and a non-Int value leaves the attribute unchanged.
        when (val attribute = userAttribute(key)) {
            is Int -> attribute
            null -> 0
            else -> {
                PLYLogger.e("The user attribute $key is not an integer")
                return
            }
        }.also { setUserAttribute(key, it - value) }
    }

    @JvmStatic
    fun clearUserAttributes() = PLYUserDataStorage.clearUserAttributes()

    /**
     * Removes the key with CLIENT as its source; clearUserAttributes above takes no source.
     */
    @JvmStatic
    fun clearUserAttribute(key: String) = PLYUserDataStorage.removeUserAttribute(key, PLYUserAttributeSource.CLIENT)

    @JvmStatic
    fun setUserAttributes(map: Map<String, Any?>) {
        // Each entry is routed to the setUserAttribute overload for its runtime type. Long,
        // Double, List and null values fall through to the warning.
        map.entries.forEach {
            when {
                it.value is String -> setUserAttribute(it.key, it.value as String)
                it.value is Int -> setUserAttribute(it.key, it.value as Int)
                it.value is Float -> setUserAttribute(it.key, it.value as Float)
                it.value is Boolean -> setUserAttribute(it.key, it.value as Boolean)
                it.value is Date -> setUserAttribute(it.key, it.value as Date)
                // An array is routed only when all its elements share one type. An empty array
                // passes the first check and is stored as a String array. A mixed array is skipped
                // by return@forEach without any log, and the loop goes on to the next entry.
                it.value is Array<*> -> when {
                    (it.value as Array<*>).all { it is String } -> setUserAttribute(it.key, it.value as Array<String>)
                    (it.value as Array<*>).all { it is Int } -> setUserAttribute(it.key, it.value as Array<Int>)
                    (it.value as Array<*>).all { it is Float } -> setUserAttribute(it.key, it.value as Array<Float>)
                    (it.value as Array<*>).all { it is Boolean } -> setUserAttribute(it.key, it.value as Array<Boolean>)
                    else -> return@forEach
                }
                it.value is Instant -> setUserAttribute(it.key, it.value as Instant)
                else -> PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
            }
        }
    }

    @JvmStatic
    fun getThemeMode() : PLYThemeMode = PLYPresentationManager.currentThemeMode

    @JvmStatic
    fun setThemeMode(mode : PLYThemeMode) {
        // Only sets the mode in PLYPresentationManager; this code doesn't redraw views that are
        // already shown.
        PLYPresentationManager.currentThemeMode = mode
    }

    /**
     * Collects settings through chained setters that each return the same Builder, then build()
     * applies them all at once. build() doesn't call start().
     */
    class Builder(val context: Context){
        private var apiKey: String? = null
        private var userId: String? = null
        private val stores = mutableListOf<Store>()
        private var logLevel: LogLevel = LogLevel.ERROR
        private var readyToOpenDeeplink: Boolean = false
        private var runningMode: PLYRunningMode = PLYRunningMode.Full

        init {
            // The application context is stored as soon as the Builder exists, and build() stores
            // it again.
            PLYManager.setContext(context.applicationContext)
        }

        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        fun userId(userId: String?): Builder {
            this.userId = userId
            return this
        }

        fun stores(list: List<Store>): Builder {
            // Stores accumulate across calls rather than replacing earlier ones.
            this.stores.addAll(list)
            return this
        }

        fun logLevel(level: LogLevel): Builder {
            this.logLevel = level
            return this
        }

        fun readyToOpenDeeplink(ready: Boolean): Builder {
            this.readyToOpenDeeplink = ready
            return this
        }

        fun runningMode(runningMode : PLYRunningMode): Builder {
            this.runningMode = runningMode
            return this
        }

        fun build(): Fenteno {
            PLYManager.setContext(context.applicationContext)
            Fenteno.apiKey = apiKey
            // Appends to the store manager's existing collection instead of replacing it.
            PLYStoreManager.getAvailableStores().addAll(stores)

            (PLYManager.context as? Application)?.registerActivityLifecycleCallbacks(PLYSessionManager.activityLifecycleCallback)
            // Logs the user in only when an id was given, and without a completion callback.
            userId?.let {
                Fenteno.userLogin(it)
            }

            Fenteno.logLevel = logLevel
            // Assigning the property runs its setter, so pending deep links are opened here if the
            // SDK is already initialized.
            Fenteno.readyToOpenDeeplink = readyToOpenDeeplink

            Fenteno.runningMode = runningMode

            // Having no stores only logs a message; build still completes and returns the
            // singleton.
            if(stores.isEmpty()) {
                PLYLogger.i("No stores set, in-app purchases will not be supported by Fenteno SDK")
            }

            return Fenteno
        }
    }
}
