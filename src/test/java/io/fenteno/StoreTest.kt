/*
 * Robolectric tests cover purchase, restore, synchronize and the subscription screens, run against
 * a BackendStandIn on loopback and a StandInStore that knows two store products. Most tests call
 * start with that store, which builds and starts the SDK and asserts that starting succeeded.
 * close() tears the SDK down and clears the stores after each test. await polls a value while
 * running the main looper and returns it, possibly null, for direct assertions. buyPaid arms the
 * store to pay the next purchase, then buys a plan with a content id.
 */
package io.fenteno

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.PurchaseListener
import io.fenteno.google.GooglePlayStore
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import stubs.billing.StandInStore

/** Purchases, restore, synchronize and the subscription screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStandIn()
            System.setProperty("io.fenteno.api.url", backend.url)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    /**
     * Built lazily on first use; JUnit creates a new test instance per test, so each test gets its
     * own activity.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Plans sold under other store products, such as rescue_pack, are unavailable from this store.
     */
    private val standIn = StandInStore(setOf("drops_premium", "drops_premium_lifetime"))
    /**
     * Shared by the callbacks; tests reset it to null between steps so that await waits for the
     * next error rather than returning the old one.
     */
    private var error: PLYError? = null

    @After
    fun close() {
        Fenteno.close()
        PLYStoreManager.getAvailableStores().clear()
    }

    private fun start(store: Store) {
        Fenteno.Builder(activity.application).apiKey("drops-sdk-demo-key").stores(listOf(store)).build()
        var started: Boolean? = null
        Fenteno.start { ok, _ -> started = ok }
        // assertEquals(true) fails both on a timeout, which gives null, and on a failed start.
        assertEquals(true, await { started })
    }

    /** Runs the main looper until [value] gives something or [millis] pass (handlers run there). */
    private fun <T> await(millis: Long = 10_000, value: () -> T?): T? {
        val end = System.currentTimeMillis() + millis
        while (value() == null && System.currentTimeMillis() < end) {
            // Unlike the paywall tests, this runs posted tasks without advancing the looper's
            // clock.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The value is evaluated once more, so a result set during the last sleep is still
        // returned.
        return value()
    }

    /**
     * The !! makes an unknown vendorId fail the test here.
     */
    private fun plan(vendorId: String) = runBlocking { Fenteno.plan(vendorId) }!!

    /** Buys [vendorId] for some content with the stand-in set paid; returns the plan the success handler got. */
    private fun buyPaid(vendorId: String): PLYPlan? {
        var bought: PLYPlan? = null
        standIn.payNextPurchase()
        Fenteno.purchase(activity, plan(vendorId), contentId = "lesson-1", onSuccess = { bought = it }, onError = { error = it })
        return await { bought }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // B14 with B5/B6: the real Play Billing client answers BILLING_UNAVAILABLE here
    @Test
    fun googlePlayPurchaseAndRestoreEndInBillingUnavailable() {
        // The SDK is built without an API key and never started; only the store's own answer is
        // tested.
        Fenteno.Builder(activity.application).stores(listOf(GooglePlayStore())).build()
        // The plan is made locally, because nothing is fetched from the backend in this test.
        val plan = PLYPlan("premium_monthly", "premium", "Premium monthly", DistributionType.RENEWING_SUBSCRIPTION, "drops_premium", "monthly")
        Fenteno.purchase(activity, plan, onError = { error = it })
        assertSame(PLYError.BillingUnavailable, await { error })
        // Resetting the error makes the next await wait for restore's error.
        error = null
        Fenteno.restoreAllProducts(onError = { error = it })
        assertSame(PLYError.BillingUnavailable, await { error })
    }

    // B5
    @Test
    fun paidPurchaseIsValidatedByTheBackendAndReported() {
        start(standIn)
        val states = mutableListOf<PLYPurchaseState>()
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: PLYPurchaseState) { states.add(state) }
        }
        val yearly = plan("premium_yearly")
        // Store products are already loaded once start has finished.
        assertTrue(PLYProductsManager.hasStoreProducts())

        // The yearly plan shares its store product with the monthly one: the plan bought is kept
        assertEquals("premium_yearly", buyPaid("premium_yearly")?.vendorId)
        assertNull(error)
        assertEquals(PLYPurchaseState.PURCHASED, Fenteno.getPurchaseState().value)
        assertEquals(PLYPurchaseState.PURCHASED, Fenteno.getPurchaseStateLiveData().value)
        // The listener hears PURCHASED exactly once, matching the state flow and LiveData values
        // above.
        assertEquals(listOf(PLYPurchaseState.PURCHASED), states)
        assertEquals(yearly.vendorId, (Fenteno.livePurchase().value as PLYPlan).vendorId)
        assertTrue(Fenteno.isPastSubscriber())
        assertEquals(listOf("premium_yearly"), runBlocking { Fenteno.userSubscriptions(true) }.map { it.plan?.vendorId })

        // The content id belonged to that purchase: later events carry none
        var told: Map<String, Any?>? = null
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(date: Date, name: String, properties: Map<String, Any?>) { told = properties }
        }
        Fenteno.userDidConsumeSubscriptionContent()
        assertFalse(await { told }!!.containsKey("content_id"))
    }

    @Test
    fun unpaidPurchaseGivesTheErrorHandlerTheError() {
        start(standIn)
        var bought: PLYPlan? = null
        // A payment is used up by the purchase it was made for, even one that fails; so is its content id
        standIn.payNextPurchase()
        Fenteno.purchase(activity, plan("rescue_pack"), contentId = "lesson-2", onError = { error = it })
        assertSame(PLYError.StoreProductNotAvailable, await { error })
        assertNull(PLYEvent.contentId)
        error = null
        Fenteno.purchase(activity, plan("premium_lifetime"), onSuccess = { bought = it }, onError = { error = it })
        assertSame(PLYError.PaymentCancelled, await { error })
        assertNull(bought)
        assertFalse(Fenteno.isPastSubscriber())
    }

    // B6
    @Test
    fun restoreValidatesTheStoresPurchasesAndOnlyALoudRestoreReportsNone() {
        start(standIn)
        Fenteno.silentRestoreAllProducts(onError = { error = it })
        // A silent restore with nothing to restore never calls onError, so the wait is cut to one
        // second and is expected to run out.
        assertNull(await(1_000) { error })
        Fenteno.restoreAllProducts(onError = { error = it })
        assertEquals("No purchases to restore", await { error }?.message)

        // Bought by one user, restored for another one on the same device: the plan bought, not
        // another one sold under the same store product, with the purchase's own dates
        buyPaid("premium_yearly")
        val bought = runBlocking { Fenteno.userSubscriptions(true) }.single()
        // A random user id keeps this user free of subscriptions left by earlier runs.
        Fenteno.userLogin("restorer-${UUID.randomUUID()}")
        var restored: PLYPlan? = null
        Fenteno.silentRestoreAllProducts(onSuccess = { restored = it })
        assertEquals("premium_yearly", await { restored }?.vendorId)
        val held = runBlocking { Fenteno.userSubscriptions(true) }.single()
        // The restored subscription keeps the original purchase's expiry date.
        assertEquals(listOf("premium_yearly", bought.expiresAt), listOf(held.plan?.vendorId, held.expiresAt))
    }

    @Test
    fun synchronizeSendsTheStoresPurchasesToTheBackend() {
        start(standIn)
        buyPaid("premium_monthly")
        Fenteno.userLogin("synchronizer-${UUID.randomUUID()}")
        Fenteno.synchronize()
        // Each poll makes a blocking backend call until the synchronized plan shows up.
        assertEquals("premium_monthly", await {
            runBlocking { Fenteno.userSubscriptions(true) }.firstOrNull()?.plan?.vendorId
        })
    }

    // B7
    @Test
    fun subscriptionsFragmentListsTheUsersSubscriptions() {
        start(standIn)
        buyPaid("premium_monthly")
        @Suppress("DEPRECATION")
        val fragment = Fenteno.subscriptionsFragment()!!
        @Suppress("DEPRECATION")
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertNotNull(await { texts(fragment.view!!).firstOrNull { it.startsWith("Premium monthly, until ") } })
    }

    @Test
    fun cancellationInstructionShowsItsLinkClickable() {
        // The SDK is built but not started, which is enough to show the dialog.
        Fenteno.Builder(activity.application).build()
        Fenteno.displaySubscriptionCancellationInstruction(activity)
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message)!!
        val links = (message.text as Spanned).getSpans(0, message.text.length, URLSpan::class.java)
        assertEquals(listOf("https://play.google.com/store/account/subscriptions"), links.map { it.url })
        // The link only responds to taps when the message uses LinkMovementMethod.
        assertTrue(message.movementMethod is LinkMovementMethod)
    }
}
