/*
 * Connects the SDK to Play Billing. The lazily built client has this object as its purchase
 * listener, and startConnection is given this object as connection listener, so set-up results and
 * disconnects come back here. Every billing call goes through execute, which runs it under
 * RetryPolicy and, if the client is still not ready, reports setupError, the one piece of state
 * shared between the connection callbacks and the calls. Query results come back through
 * callbacks, and await turns them into suspending calls that throw PLYError. The outcome of a
 * billing flow arrives in onPurchasesUpdated, goes to PLYStoreManager as State values, and each
 * completed purchase is then consumed or acknowledged.
 */
package io.fenteno.google

import android.app.Activity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The Google Play Store for the SDK, handed to Fenteno.Builder.stores(listOf(GooglePlayStore())).
 * Play Billing calls made while the client is not connected go through RetryPolicy; a client that
 * still cannot connect answers with its set-up's response code (BILLING_UNAVAILABLE on a device
 * without Google Play).
 */
class GooglePlayStore : Store, PurchasesUpdatedListener, BillingClientStateListener {

    override val name = "Google Play Store"

    /** Answer of the last connection attempt, reported by calls made while not connected. */
    private var setupError = State.Error(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")

    /**
     * Built on first use and needs PLYManager.setContext to have run, else this throws
     * IllegalStateException. This object is registered as the PurchasesUpdatedListener, and
     * pending purchases are enabled so that they are delivered too.
     */
    private val billingClient: BillingClient by lazy {
        val context = PLYManager.getSafeContext() ?: throw IllegalStateException("Fenteno.Builder sets the context first")
        @Suppress("DEPRECATION")
        BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingResponseCode.OK) {
            // A successful connection restarts the retry counter, so a later disconnect gets a
            // fresh series of attempts.
            RetryPolicy.resetConnectionRetryPolicyCounter()
        } else {
            PLYLogger.w("[GooglePlay] Billing set-up failed: ${result.responseCode} ${result.debugMessage}")
            setupError = State.Error(result.responseCode, result.debugMessage)
        }
    }

    override fun onBillingServiceDisconnected() {
        // The reconnect passes this object again as listener, so the next set-up result lands in
        // onBillingSetupFinished.
        RetryPolicy.connectionRetryPolicy { billingClient.startConnection(this) }
    }

    /** Outcome of the billing flow: each purchase, or the error, goes to PLYStoreManager. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Any non-OK result, a cancelled flow included, is reported once as an error, and no
        // purchase in the list is processed.
        if (result.responseCode != BillingResponseCode.OK) {
            PLYStoreManager.updateState(State.Error(result.responseCode, result.debugMessage))
            return
        }
        // With an OK result, a null list means there is nothing to report.
        purchases?.forEach {
            PLYStoreManager.updateState(it.toState())
            // Only completed purchases are finished. Pending ones wait for a later update, and
            // acknowledged ones are skipped, so a purchase is not finished twice.
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) finish(it)
        }
    }

    /** Play refunds a purchase left unacknowledged: a consumable plan's is consumed, so it can be bought again, any other acknowledged. */
    private fun finish(purchase: Purchase) {
        // The plan is matched by the purchase's first product id. If no loaded plan matches, for
        // example because products are not loaded yet, the purchase is acknowledged instead of
        // consumed.
        val consumable = PLYManager.storage.products.flatMap { it.plans }
            .any { it.store_product_id == purchase.products.first() && it.type == DistributionType.CONSUMABLE }
        // Failures to finish are only logged, because the purchase itself has already been
        // reported.
        val onError = { error: State.Error -> PLYLogger.e("[GooglePlay] Unable to finish purchase ${purchase.orderId}: ${error.errorCode} ${error.message}") }
        val onResult = { result: BillingResult -> if (result.responseCode != BillingResponseCode.OK) onError(State.Error(result.responseCode, result.debugMessage)) }
        // Both calls go through execute, so finishing also waits for a connection.
        execute(onError) {
            if (consumable) billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ -> onResult(result) }
            else billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(), onResult)
        }
    }

    /**
     * One product details query takes a single product type, so plans are grouped by type. For
     * example, two subscription plans and one in-app plan make two queries. Plans without a store
     * product id are skipped. A failing query throws PLYError and aborts the whole call. The
     * result is the product ids that Play returned details for.
     */
    override suspend fun availableProducts(plans: List<PLYPlan>): Set<String> =
        plans.filter { it.store_product_id != null }
            .groupBy { it.type.productType() }
            .flatMap { (type, typePlans) ->
                await<List<ProductDetails>> { onError, onResult ->
                    queryProductDetails(type, typePlans.mapNotNull { it.store_product_id }, onError, onResult)
                }
            }
            .map { it.productId }
            .toSet()

    override fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        val onError = { error: State.Error -> PLYStoreManager.updateState(error) }
        // Queries only this plan's product. A plan with no store product id sends an empty product
        // list.
        queryProductDetails(plan.type.productType(), listOfNotNull(plan.store_product_id), onError) { details ->
            val product = details.findProductForPlan(plan)
                ?: return@queryProductDetails onError(State.Error(BillingResponseCode.ITEM_UNAVAILABLE, "${plan.store_product_id} not sold"))
            // Subscriptions need an offer token: the promo offer if it has one here, else the base plan.
            val offers = product.subscriptionOfferDetails.orEmpty()
                .filter { plan.basePlanId == null || it.basePlanId == plan.basePlanId }
            // The order of choice is the offer matching the promo's storeOfferId, then the base
            // plan (offerId null), then the first remaining offer. In-app products have no offers,
            // so no token is set.
            val offerDetails = offer?.storeOfferId?.let { id -> offers.firstOrNull { it.offerId == id } }
                ?: offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
            offerDetails?.let { productParams.setOfferToken(it.offerToken) }
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
            // Launched on the UI thread. Only an immediate refusal is reported here; the purchase
            // itself arrives later in onPurchasesUpdated.
            activity.runOnUiThread {
                val result = billingClient.launchBillingFlow(activity, params)
                if (result.responseCode != BillingResponseCode.OK) onError(State.Error(result.responseCode, result.debugMessage))
            }
        }
    }

    /**
     * In-app purchases and subscriptions are queried one after the other. A failure on either
     * throws, and nothing is returned.
     */
    override suspend fun purchases(): List<State.Purchased> =
        listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS).flatMap { type ->
            await<List<Purchase>> { onError, onResult -> queryPurchases(type, onError, onResult) }
        }.map { it.toState() }

    /**
     * Only the purchase's first product id is kept.
     */
    private fun Purchase.toState() = State.Purchased(products.first(), purchaseToken, toPLYPurchaseState())

    /** Runs [task] once connected; a client still not ready fails with the set-up's answer. */
    private fun execute(onError: (State.Error) -> Unit, task: () -> Unit) {
        RetryPolicy.taskExecutionRetryPolicy(billingClient, this, fentenoScope) {
            // Readiness is checked when the policy runs the block, so the task only runs on a
            // connected client.
            if (billingClient.isReady) task() else onError(setupError)
        }
    }

    private fun queryProductDetails(type: String, productIds: List<String>, onError: (State.Error) -> Unit, onResult: (List<ProductDetails>) -> Unit) = execute(onError) {
        // distinct() keeps one entry per product when several plans share a store product id.
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.distinct().map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingResponseCode.OK) onResult(details)
            else onError(State.Error(result.responseCode, result.debugMessage))
        }
    }

    private fun queryPurchases(type: String, onError: (State.Error) -> Unit, onResult: (List<Purchase>) -> Unit) = execute(onError) {
        // Each callback is handed to await's continuation, which may be resumed only once, so
        // exactly one of onResult or onError must be called.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, purchases ->
            if (result.responseCode == BillingResponseCode.OK) onResult(purchases)
            else onError(State.Error(result.responseCode, result.debugMessage))
        }
    }

    /** Suspends on a callback call; its State.Error is thrown as PLYError. */
    private suspend fun <T> await(request: (onError: (State.Error) -> Unit, onResult: (T) -> Unit) -> Unit): T =
        suspendCancellableCoroutine { continuation ->
            request({ continuation.resumeWithException(it.toPLYError()) }, { continuation.resume(it) })
        }
}
