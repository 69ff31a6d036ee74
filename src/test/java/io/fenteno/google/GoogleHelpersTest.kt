package io.fenteno.google

import android.os.Looper

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules of io.fenteno.google's helpers that GooglePlayStore rests on. */
@RunWith(RobolectricTestRunner::class)
class GoogleHelpersTest {

    private fun details(productId: String, vararg basePlanIds: String): ProductDetails {
        val offers = basePlanIds.map { basePlanId ->
            mock(ProductDetails.SubscriptionOfferDetails::class.java).also { `when`(it.basePlanId).thenReturn(basePlanId) }
        }
        return mock(ProductDetails::class.java).also {
            `when`(it.productId).thenReturn(productId)
            `when`(it.subscriptionOfferDetails).thenReturn(offers.ifEmpty { null })
        }
    }

    private fun plan(type: DistributionType, productId: String, basePlanId: String?) =
        PLYPlan("plan", "product", "Plan", type, productId, basePlanId)

    @Test
    fun findProductForPlanPrefersTheBasePlanThenTheProductId() {
        val yearly = details("drops_premium", "yearly")
        val monthly = details("drops_premium", "weekly", "monthly")
        val lifetime = details("drops_premium_lifetime")
        val products = listOf(yearly, monthly, lifetime)

        assertSame(monthly, products.findProductForPlan(plan(DistributionType.RENEWING_SUBSCRIPTION, "drops_premium", "monthly")))
        assertSame(yearly, products.findProductForPlan(plan(DistributionType.RENEWING_SUBSCRIPTION, "drops_premium", null)))
        assertSame(lifetime, products.findProductForPlan(plan(DistributionType.NON_CONSUMABLE, "drops_premium_lifetime", null)))
        assertNull(products.findProductForPlan(plan(DistributionType.CONSUMABLE, "drops_rescue_pack", null)))
    }

    @Test
    fun typesStatesAndErrorCodesMapToTheSdksOwn() {
        assertEquals(listOf(ProductType.INAPP, ProductType.INAPP, ProductType.SUBS, ProductType.SUBS, ProductType.SUBS),
            DistributionType.values().map { it.productType() })

        assertEquals(listOf(PLYPurchaseState.PURCHASED, PLYPurchaseState.PENDING, PLYPurchaseState.UNKNOWN),
            listOf(Purchase.PurchaseState.PURCHASED, Purchase.PurchaseState.PENDING, Purchase.PurchaseState.UNSPECIFIED_STATE).map { state ->
                mock(Purchase::class.java).also { `when`(it.purchaseState).thenReturn(state) }.toPLYPurchaseState()
            })

        assertSame(PLYError.BillingUnavailable, State.Error(BillingResponseCode.BILLING_UNAVAILABLE).toPLYError())
        assertSame(PLYError.PaymentCancelled, State.Error(BillingResponseCode.USER_CANCELED).toPLYError())
        assertSame(PLYError.StoreProductNotAvailable, State.Error(BillingResponseCode.ITEM_UNAVAILABLE).toPLYError())
        assertSame(PLYError.CloudServiceNetworkConnectionFailed, State.Error(BillingResponseCode.SERVICE_DISCONNECTED).toPLYError())
        // Unmapped codes keep their number, after the SDK's own text
        PLYManager.setContext(RuntimeEnvironment.getApplication())
        assertEquals("An unknown error occurred with the store.\nError Code: 7",
            State.Error(BillingResponseCode.ITEM_ALREADY_OWNED).toPLYError().message)
    }

    @Test
    fun connectionRetriesStopAfterFiveAttemptsUntilReset() {
        var attempts = 0
        RetryPolicy.resetConnectionRetryPolicyCounter()
        repeat(6) { RetryPolicy.connectionRetryPolicy { attempts++ } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(5, attempts)

        RetryPolicy.resetConnectionRetryPolicyCounter()
        RetryPolicy.connectionRetryPolicy { attempts++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(6, attempts)
    }
}
