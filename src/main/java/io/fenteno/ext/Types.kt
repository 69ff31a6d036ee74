/*
 * Shared value types of the SDK. The environment resolves its backend address from a system
 * property each time it is read, and the running mode decides whether purchases may be validated.
 * State carries what a store reports into PLYStoreManager, and Attribute maps integration ids to
 * the keys the backend uses.
 */
package io.fenteno.ext

/**
 * The backend the SDK talks to. Its address is a setting, the system property [urlProperty]
 * (e.g. "http://host:port"); no address is built into the SDK.
 */
enum class PLYAPIEnvironment(val urlProperty: String) {
    Production("io.fenteno.api.url");

    /**
     * Read anew on every access, so a property set after the app starts is seen. It is null while
     * the property is unset.
     */
    val url: String?
        get() = System.getProperty(urlProperty)
}

/** What the host app is written with (Fenteno.appTechnology, a built-in attribute). */
enum class PLYAppTechnology { NATIVE }

/**
 * Full: the SDK validates purchases and observes the store's transactions. Observer: the app
 * buys by itself; the SDK only observes (synchronize), it neither buys nor restores.
 */
enum class PLYRunningMode {
    Full,
    Observer;

    /**
     * Only Full validates purchases; every mode may observe transactions.
     */
    fun checkCanValidateTransaction(): Boolean = this == Full

    fun checkCanObserveTransaction(): Boolean = true
}

enum class DistributionType { CONSUMABLE, NON_CONSUMABLE, RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, UNKNOWN }

enum class PLYPurchaseState { PURCHASED, PENDING, UNKNOWN }

/** What the store reports to PLYStoreManager.updateState. */
sealed class State {
    object Empty : State()
    data class Purchased(val productId: String, val purchaseToken: String, val purchaseState: PLYPurchaseState) : State()
    /** errorCode is a BillingClient.BillingResponseCode. */
    data class Error(val errorCode: Int, val message: String? = null) : State()
}

/** Ids of the app's analytics and attribution services, sent to the backend by Fenteno.setAttribute(s). */
enum class Attribute {
    ANALYTICS_USER_ID,
    ANALYTICS_DEVICE_ID,
    ATTRIBUTION_ID,
    PUSH_NOTIFICATION_ID;

    /** The attribute's name at the backend. */
    val key: String
        get() = name.lowercase()
}
