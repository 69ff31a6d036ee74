/*
 * Turns the backend's product list into PLYProduct values, asks each registered store which plans
 * it sells, and runs a purchase through the first store. The store answers through updateState. It
 * publishes the purchase state and validates a completed purchase with the backend on
 * fentenoScope. It then stores the returned plan and calls the result handler on the main thread.
 * Every failure goes to the error handler, also on the main thread. planToBuy links a purchase to
 * the store's answer, so purchase must run before that answer arrives, and endPurchase clears the
 * content id once a purchase ends either way.
 */
package io.fenteno.managers

import android.app.Activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient

import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.google.toPLYError
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.planFromJson
import io.fenteno.storage.string

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Each plan is copied with the product's vendorId, so a plan's own productVendorId is ignored: a
 * plan inside product "p1" always carries "p1".
 */
private fun productFromJson(json: JSONObject) = PLYProduct(
    vendorId = json.string("vendorId"),
    name = json.string("name"),
    plans = json.getJSONArray("plans").let { array ->
        (0 until array.length()).map { planFromJson(array.getJSONObject(it)).copy(productVendorId = json.string("vendorId")) }
    }
)

/**
 * Store layer: loads the products of the backend and checks them with the stores, runs purchases
 * on the first store, validates them with the backend and reports the outcome to the handlers.
 */
object PLYStoreManager {

    // Order matters: purchase and getStoreType use only the first store, while allProducts and the
    // restore and sync paths ask all of them.
    private val stores = mutableListOf<Store>()

    /** Shown in the paywall's promo code action; Google Play redeems codes there. */
    const val promoCodeUrl = "https://play.google.com/redeem"

    /** Attached to the purchase sent to the backend; set by Fenteno.purchase until that purchase ends. */
    var contentId: String? = null

    // Each handler is a single slot that the setter replaces; null turns the callback off, and the
    // calls below then do nothing.
    private var purchaseResultHandler: ((PLYPlan) -> Unit)? = null
    private var purchaseErrorHandler: ((PLYError) -> Unit)? = null

    /** The plan of the purchase in progress, matched with the store's answer. */
    private var planToBuy: PLYPlan? = null

    // Stays null until the first Purchased answer; the StateFlow is set synchronously, while the
    // LiveData copy is posted and so reaches observers later on the main thread.
    private val mutablePurchaseState = MutableStateFlow<PLYPurchaseState?>(null)
    val purchaseState: StateFlow<PLYPurchaseState?> = mutablePurchaseState
    private val purchaseStateLiveData = MutableLiveData<PLYPurchaseState?>()

    // Hands out the backing list itself, so stores added or removed through it are the ones every
    // method here uses.
    fun getAvailableStores(): MutableList<Store> = stores

    /** Name of the store purchases go to, for logs. */
    fun getStoreType(): String = stores.firstOrNull()?.name ?: "no store"

    fun getPurchaseStateLiveData(): LiveData<PLYPurchaseState?> = purchaseStateLiveData

    fun setPurchaseResultHandler(handler: ((PLYPlan) -> Unit)?) {
        purchaseResultHandler = handler
    }

    fun setPurchaseErrorHandler(handler: ((PLYError) -> Unit)?) {
        purchaseErrorHandler = handler
    }

    /**
     * Loads the products from the backend into PLYManager.storage and asks every store which of
     * their plans it sells. A store that fails is logged; the products are still returned.
     */
    suspend fun allProducts(): List<PLYProduct> {
        // A response without a products array throws from getJSONArray before anything is stored.
        val products = PLYNetworkManager.get("/products").getJSONArray("products").let { array ->
            (0 until array.length()).map { productFromJson(array.getJSONObject(it)) }
        }
        // Saved before the stores are asked, so the products are kept even if every store fails.
        PLYManager.storage.products = products

        val plans = products.flatMap { it.plans }
        // The union of what all stores report; a throwing store adds nothing, e.g. one store
        // returning {a, b} and another throwing give {a, b}.
        PLYProductsManager.storeProductIds = stores.flatMap { store ->
            try {
                store.availableProducts(plans)
            } catch (e: Throwable) {
                PLYLogger.e("Unable to retrieve ${store.name} products: ${e.message}", e)
                emptySet()
            }
        }.toSet()
        return products
    }

    /**
     * Buys [plan] in the first store; the result comes back through [updateState].
     */
    fun purchase(activity: Activity, plan: PLYPlan?, offer: PLYPromoOffer?) {
        val store = stores.firstOrNull()
        // Both refusals go through updateState as errors, so they are logged, end the purchase and
        // reach the error handler like a store failure; a null plan also takes the second branch.
        when {
            store == null -> updateState(State.Error(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "No store set"))
            plan?.store_product_id == null -> updateState(State.Error(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No store product for plan ${plan?.vendorId}"))
            else -> {
                PLYLogger.d("Purchase of ${plan.vendorId} in ${store.name}")
                // Set before the store is called, because its answer may come back through
                // updateState and is matched against this plan.
                planToBuy = plan
                store.purchase(activity, plan, offer)
            }
        }
    }

    /**
     * Entry point of the stores' answers. Empty clears the purchase in progress; a purchased item
     * is validated with the backend before the result handler gets its plan; errors reach the
     * error handler as PLYError.
     */
    fun updateState(state: State) {
        // Empty leaves contentId as it is; only errors and finished validations call endPurchase.
        when (state) {
            is State.Empty -> planToBuy = null
            is State.Error -> {
                PLYLogger.e("Purchase failed in ${getStoreType()}: ${state.errorCode} ${state.message}")
                planToBuy = null
                endPurchase()
                notifyError(state.toPLYError())
            }
            is State.Purchased -> {
                // Every Purchased answer, pending ones too, is published to the flow, the LiveData
                // and the listener before the state check below.
                mutablePurchaseState.value = state.purchaseState
                purchaseStateLiveData.postValue(state.purchaseState)
                Fenteno.purchaseListener?.onPurchaseStateChanged(state.purchaseState)
                // A pending purchase is only validated once the store reports it purchased.
                if (state.purchaseState != PLYPurchaseState.PURCHASED) return

                // A pending answer returned above without reaching this line, so planToBuy still
                // waits for the final answer. The plan is kept only when the store's product id
                // matches; any other purchase is validated with a null plan. Clearing planToBuy
                // stops a later answer from reusing it.
                val plan = planToBuy?.takeIf { it.store_product_id == state.productId }
                planToBuy = null
                fentenoScope.launch {
                    try {
                        val validated = validate(state, plan)
                        // Posted rather than set because this runs off the main thread; the result
                        // handler is then switched to Dispatchers.Main.
                        Fenteno.mutableDataPurchase.postValue(validated)
                        launch(Dispatchers.Main) { purchaseResultHandler?.invoke(validated) }
                    } catch (e: Throwable) {
                        PLYLogger.e("Purchase validation failed: ${e.message}", e)
                        // Errors other than PLYError are wrapped in PLYError.Unknown, so the
                        // handler always gets a PLYError.
                        notifyError(e as? PLYError ?: PLYError.Unknown(Exception(e)))
                    } finally {
                        // Runs after success and failure alike, so the content id never outlives
                        // this validation.
                        endPurchase()
                    }
                }
            }
        }
    }

    /**
     * Restores the purchases held by the stores: each is validated with the backend and the
     * result handler gets the first restored plan. A silent restore reports no error when there
     * is nothing to restore.
     */
    fun restorePurchases(silent: Boolean) {
        fentenoScope.launch {
            try {
                val plans = validateStorePurchases()
                when {
                    // Only the first validated plan reaches the result handler; with two restored
                    // plans, the second is stored by validate but not reported.
                    plans.isNotEmpty() -> launch(Dispatchers.Main) { purchaseResultHandler?.invoke(plans.first()) }
                    // With silent set and nothing found, neither handler is called.
                    !silent -> notifyError(PLYError.Unknown(Exception("No purchases to restore")))
                }
            } catch (e: Throwable) {
                PLYLogger.e("Restore failed: ${e.message}", e)
                notifyError(e as? PLYError ?: PLYError.Unknown(Exception(e)))
            }
        }
    }

    /**
     * Sends the stores' purchases made outside the SDK's flow to the backend; no handler is told.
     */
    fun synchronizePurchases() {
        fentenoScope.launch {
            try {
                // Failures are only logged; neither handler is called.
                PLYLogger.d("Synchronized ${validateStorePurchases().size} purchases")
            } catch (e: Throwable) {
                PLYLogger.e("Synchronization failed: ${e.message}", e)
            }
        }
    }

    // Only PURCHASED purchases are sent, one after another; if one validation throws, the rest are
    // not sent and the caller's catch gets the error.
    private suspend fun validateStorePurchases(): List<PLYPlan> =
        stores.flatMap { it.purchases() }
            .filter { it.purchaseState == PLYPurchaseState.PURCHASED }
            .map { validate(it, null) }

    /**
     * Sends the purchase to the backend, which answers the plan it belongs to, and keeps that plan
     * in the purchase history. The plan is sent only when known (a purchase made here); a restored
     * or synchronized one is found by its purchase token.
     */
    private suspend fun validate(purchase: State.Purchased, plan: PLYPlan?): PLYPlan {
        // org.json drops keys put with a null value, so a restored purchase is sent without
        // planVendorId and, with no content id, without contentId.
        val answer = PLYNetworkManager.post("/purchases", JSONObject()
            .put("planVendorId", plan?.vendorId)
            .put("storeProductId", purchase.productId)
            .put("purchaseToken", purchase.purchaseToken)
            .put("contentId", contentId))
        // Runs only after the post succeeded; a failed post throws before this line and nothing is
        // stored.
        PLYManager.clearSubscriptions()
        // The plan stored and returned is the one the backend answered, not the one passed in.
        return planFromJson(answer.getJSONObject("plan")).also { PLYPurchasesStorage.add(it) }
    }

    /** The purchase ended: its content id is attached to nothing after it. */
    private fun endPurchase() {
        // Clears the PLYEvent copy too, not only this object's.
        contentId = null
        PLYEvent.contentId = null
    }

    private fun notifyError(error: PLYError) {
        // Launched on the main dispatcher, so the handler runs on the main thread whatever thread
        // reported the error.
        fentenoScope.launch(Dispatchers.Main) { purchaseErrorHandler?.invoke(error) }
    }
}
