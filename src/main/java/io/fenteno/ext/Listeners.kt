/*
 * Callback interfaces for Java and Kotlin callers of the SDK. Three are listeners the app
 * registers to hear of events, purchase states and user attribute changes. Four report the answer
 * of a single asynchronous lookup, either as a success value or as the Throwable that ended it.
 */
package io.fenteno.ext

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYUserAttributeSource
import java.util.Date

/** Told of each event the SDK sends (Fenteno.eventListener), on the main thread. */
interface EventListener {
    fun onEvent(date: Date, name: String, properties: Map<String, Any?>)
}

/** Told when the store reports a purchase's state (Fenteno.purchaseListener). */
interface PurchaseListener {
    fun onPurchaseStateChanged(state: PLYPurchaseState)
}

/** Told when a user attribute is set or removed (Fenteno.userAttributeListener). */
interface UserAttributeListener {
    fun onUserAttributeSet(key: String, value: Any?, source: PLYUserAttributeSource)
    fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource)
}

interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(throwable: Throwable)
}

/**
 * Unlike the list listeners, this answer may be a null product.
 */
interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(throwable: Throwable)
}

/**
 * Unlike the list listeners, this answer may be a null plan.
 */
interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(throwable: Throwable)
}

interface SubscriptionsListener {
    fun onSuccess(list: List<PLYSubscriptionData>)
    fun onFailure(throwable: Throwable)
}
