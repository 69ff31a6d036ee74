// STAND-IN, not a real store: replaces Google Play's billing service, which cannot be had here, for
// the SDK's tests and example. It sells the store product ids it is given and answers every purchase
// UNPAID (State.Error USER_CANCELED). Only a test's own call to payNextPurchase() makes it report the
// next purchase as paid. It is compiled with the test sources only.
package stubs.billing

import android.app.Activity

import com.android.billingclient.api.BillingClient.BillingResponseCode

import io.fenteno.billing.Store
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

import java.util.UUID

class StandInStore(private val catalogue: Set<String>) : Store {

    override val name = "Stand-in store"

    private var payNext = false

    /** Purchases paid so far; the store hands them back on restore. */
    private val held = mutableListOf<State.Purchased>()

    /** For tests only: the next purchase is paid. */
    fun payNextPurchase() {
        payNext = true
    }

    override suspend fun availableProducts(plans: List<PLYPlan>): Set<String> =
        plans.mapNotNull { it.store_product_id }.filter { it in catalogue }.toSet()

    override fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        val productId = plan.store_product_id
        val paid = payNext.also { payNext = false } // used up by this purchase, bought or not
        PLYStoreManager.updateState(when {
            productId !in catalogue -> State.Error(BillingResponseCode.ITEM_UNAVAILABLE, "$productId not sold")
            !paid || productId == null -> State.Error(BillingResponseCode.USER_CANCELED, "Not paid")
            else -> State.Purchased(productId, "stand-in-${UUID.randomUUID()}", PLYPurchaseState.PURCHASED).also { held.add(it) }
        })
    }

    override suspend fun purchases(): List<State.Purchased> = held.toList()
}
