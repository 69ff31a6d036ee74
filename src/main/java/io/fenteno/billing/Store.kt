package io.fenteno.billing

import android.app.Activity

import io.fenteno.ext.State
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/**
 * A purchase back-end (Google Play, ...) handed to the SDK through Fenteno.Builder.stores(...) and
 * driven by PLYStoreManager.
 */
interface Store {

    /** Store name, printed in logs and shown when a plan belongs to another store. */
    val name: String

    /**
     * The store_product_ids of [plans] that this store can sell. Failures are thrown as PLYError.
     */
    suspend fun availableProducts(plans: List<PLYPlan>): Set<String>

    /**
     * Starts buying [plan] (with [offer] if any). The outcome arrives later through
     * PLYStoreManager.updateState: State.Purchased, or State.Error with a BillingResponseCode.
     */
    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?)

    /**
     * The purchases the store holds for this user, used by restore and synchronize. Failures are
     * thrown as PLYError.
     */
    suspend fun purchases(): List<State.Purchased>
}
