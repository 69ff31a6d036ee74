/*
 * Holds the SDK's process-wide state and drives the start. setContext must run first, because
 * storage, the billing client and the image loader all read the context. configure then checks the
 * key against the backend and, on success, opens a session, sends a pending login and opens
 * waiting deep links. Subscriptions are cached per status and dropped by clearSubscriptions,
 * resetNetwork and close.
 */
package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import coil.ImageLoader
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYStorage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Core of the SDK: the application context, its storage, the start against the backend, the
 * user's subscriptions and the image loader of the paywalls. Purchases go to PLYStoreManager.
 */
@SuppressLint("StaticFieldLeak")
object PLYManager {

    private var appContext: Context? = null

    val context: Context?
        get() = appContext

    /**
     * Reading it before setContext throws UninitializedPropertyAccessException.
     */
    lateinit var storage: PLYStorage
        private set

    /** True once start() was accepted by the backend, until close(). */
    @Volatile
    var isInitialized = false
        private set

    private val subscriptions = ConcurrentHashMap<String, List<PLYSubscriptionData>>()

    /**
     * Built once from the context current at first use; a later setContext does not rebuild it. It
     * throws if no context is set.
     */
    val coilImageLoader: ImageLoader by lazy { ImageLoader.Builder(requireNotNull(appContext)).build() }

    fun setContext(context: Context) {
        // Passing the same context again keeps the existing storage; a different one replaces it.
        if (context === appContext) return
        appContext = context
        storage = PLYStorage(context)
    }

    fun getSafeContext(): Context? = appContext

    /**
     * Reads the backend address again, checks the API key with the backend, then sends a login made before start and opens the
     * deep links waiting for the SDK. [initialized] is told the outcome on the main thread.
     */
    suspend fun configure(initialized: ((Boolean, PLYError?) -> Unit)?) {
        // Clears the cached address, so a property changed since the last start is read again.
        PLYNetworkManager.reset()
        val error = try {
            // A missing key fails as Configuration without any request being made.
            if (Fenteno.apiKey == null) throw PLYError.Configuration
            PLYNetworkManager.get("/config")
            isInitialized = true
            null
        } catch (e: PLYError) {
            PLYLogger.e("Unable to start Fenteno: ${e.message}", e)
            e
        }
        if (error == null) {
            PLYLogger.i("Fenteno ${Fenteno.sdkVersion} started")
            PLYSessionManager.startSDK()
            PLYUserManager.sendPendingLogin()
            PLYDeeplinkManager.openDeepLinks()
        }
        // Always called on the main thread, with (true, null) on success and (false, error) on
        // failure.
        withContext(Dispatchers.Main) { initialized?.invoke(error == null, error) }
    }

    /** The backend address changed: the next requests read it again and cached answers are dropped. */
    fun resetNetwork() {
        PLYNetworkManager.reset()
        clearSubscriptions()
    }

    fun close() {
        // Deep links stop being opened until configure succeeds again.
        isInitialized = false
        resetNetwork()
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(PLYSessionManager.activityLifecycleCallback)
    }

    fun purchase(activity: Activity, plan: PLYPlan?, offer: PLYPromoOffer?) = PLYStoreManager.purchase(activity, plan, offer)

    fun restorePurchases(silent: Boolean) = PLYStoreManager.restorePurchases(silent)

    fun synchronizePurchases() = PLYStoreManager.synchronizePurchases()

    suspend fun getActiveSubscriptions(invalidateCache: Boolean) = subscriptions("active", invalidateCache)

    suspend fun getExpiredSubscriptions(invalidateCache: Boolean) = subscriptions("expired", invalidateCache)

    /** Drops the cached subscriptions: the user changed or bought something. */
    fun clearSubscriptions() = subscriptions.clear()

    /** The user's subscriptions of [status] as the backend computes them, cached until invalidated. */
    private suspend fun subscriptions(status: String, invalidateCache: Boolean): List<PLYSubscriptionData> {
        // A cached list, even an empty one, is returned without a request. invalidateCache forces
        // a fetch and replaces the entry.
        if (!invalidateCache) subscriptions[status]?.let { return it }
        // "active" and "expired" are fetched and cached separately.
        val array = PLYNetworkManager.get("/subscriptions", mapOf("status" to status)).getJSONArray("subscriptions")
        return List(array.length()) { PLYSubscriptionData.fromJson(array.getJSONObject(it)) }
            .also { subscriptions[status] = it }
    }
}
