/*
 * Robolectric tests drive the SDK's paywall screens against a BackendStandIn on loopback, whose
 * URL reaches the SDK through the io.fenteno.api.url system property before any test runs. Before
 * each test, start() builds and starts the SDK, then records into two lists every result that
 * reaches the default presentation handler and the name of every event. After each test, close()
 * resets the interceptor, theme mode, SDK and registered stores so that no test leaks into the
 * next. Answers arrive on other threads, so each check waits through await, which advances the
 * main looper's clock in 50 ms steps.
 */
package io.fenteno

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYPresentationType
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.views.PLYActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.containers.VStackView
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.Component
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.billing.StandInStore
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/** Paywalls from the backend stand-in (stubs/backend/data.json "presentations") on loopback. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    companion object {
        /**
         * Shared by every test in the class; it is set once in startBackend, and stopBackend
         * relies on that having run.
         */
        private lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStandIn()
            // This is set before any Builder runs, so every SDK instance the tests build talks to
            // the loopback server.
            System.setProperty("io.fenteno.api.url", backend.url)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    /**
     * Each entry pairs a result with its plan's vendorId, or null without a plan, so tests can
     * assert both what reached the default handler and how many times.
     */
    private val results = mutableListOf<Pair<PLYProductViewResult, String?>>()
    private val events = mutableListOf<String>()

    @Before
    fun start() {
        // The SDK must be built before start is called on it.
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("drops-sdk-demo-key").build()
        var started: Boolean? = null
        // started stays null until the callback fires, which is what the await below waits on; the
        // ok flag itself is not checked.
        Fenteno.start { ok, _ -> started = ok }
        await { started != null }
        Fenteno.setDefaultPresentationResultHandler { result, plan -> results.add(result to plan?.vendorId) }
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(date: Date, name: String, properties: Map<String, Any?>) { events.add(name) }
        }
    }

    @After
    fun close() {
        // The interceptor and theme are global settings, so they are reset explicitly; clearing
        // the stores drops any StandInStore a test added.
        Fenteno.setPaywallActionsInterceptor(null)
        Fenteno.setThemeMode(PLYThemeMode.SYSTEM)
        Fenteno.close()
        PLYStoreManager.getAvailableStores().clear()
    }

    /** Runs the main looper (and its clock) until [done]; network answers come on other threads. */
    private fun await(done: () -> Boolean) {
        // The deadline is measured in wall-clock time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor also moves the looper's clock, so delayed posts such as the header button's
            // appearance can run; the sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // done() is evaluated once more here, so a condition that became true during the last
        // sleep still passes.
        assertTrue("not done in time", done())
    }

    /**
     * setup() takes the activity through create, start and resume, so the paywall begins loading
     * at once.
     */
    private fun paywall(placementId: String) = Robolectric.buildActivity(PLYActivity::class.java,
        PLYActivity.newIntent(RuntimeEnvironment.getApplication(), PLYActivity.Properties(placementId = placementId))).setup()

    /** Finishing first makes onPause tear the paywall down, as when a user leaves it. */
    private fun ActivityController<PLYActivity>.close() = get().finish().also { pause().stop().destroy() }

    /**
     * The presentation view is expected to be the first child of the content frame; the cast
     * throws if it is not.
     */
    private fun Activity.presentationView() = find<ViewGroup>(android.R.id.content).getChildAt(0) as PLYPresentationView

    /**
     * The !! turns a missing id into a failure at the lookup itself.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    /**
     * single() throws on zero or several matches, so the lookup also asserts that the text is
     * unique.
     */
    private fun ViewGroup.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /**
     * The traversal is depth-first in child order, so the list follows the view tree's order, and
     * leaves that are not text add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    // B8 + theme (B10)
    @Test
    fun placementPaywallShowsItsComponentsAndHeaderButton() {
        // The theme is set before the activity is built so that the view picks it up when it
        // loads.
        Fenteno.setThemeMode(PLYThemeMode.DARK)
        val controller = paywall("onboarding")
        val view = controller.get().presentationView()
        await { view.isLoaded }

        assertEquals(View.GONE, view.find<View>(R.id.contentLoadingProgress).visibility)
        val content = view.find<FrameLayout>(R.id.content)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(Color.parseColor("#1F1B16"), (view.background as ColorDrawable).color)
        // Content turns visible before its labels are filled, so the test waits for the last
        // button's text.
        await { content.texts().contains("Continue with Premium yearly") }
        assertEquals(listOf("Keep your streak going with Premium", "Premium monthly", "Premium yearly",
            "Continue with Premium yearly", "Restore purchases"), content.texts())
        val stack = content.getChildAt(0) as ViewGroup
        assertTrue((stack.getChildAt(0) as ViewGroup).getChildAt(0) is ImageView)
        // The default plan's card is the selected one
        assertTrue(((stack.getChildAt(3) as ViewGroup).getChildAt(0)).isSelected)
        assertFalse(((stack.getChildAt(2) as ViewGroup).getChildAt(0)).isSelected)
        // The header button appears after its delay
        await { view.find<View>(R.id.button_container).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.find<View>(R.id.button_icon).visibility)
        assertTrue(events.contains("PRESENTATION_VIEWED"))
        controller.close()
    }

    // B10 interceptor, B8 close: CANCELLED to the default handler, once, at the real close
    @Test
    fun headerButtonActionGoesThroughTheInterceptor() {
        // answer is read at each interception, so changing it later changes what proceed receives.
        var answer = false
        val intercepted = mutableListOf<String>()
        Fenteno.setPaywallActionsInterceptor { info, action, _, proceed ->
            intercepted.add("${info?.presentationId} $action")
            // proceed(false) keeps the paywall open, as the checks below show, and proceed(true)
            // lets the action run.
            proceed(answer)
        }
        val controller = paywall("onboarding")
        await { controller.get().presentationView().isLoaded }
        // A rotation recreates the paywall: no result goes out then
        controller.recreate()
        // After recreate the activity is a new instance, so the button is looked up again.
        val button = controller.get().presentationView().find<View>(R.id.button_container)
        await { button.visibility == View.VISIBLE }
        assertTrue(results.isEmpty())

        button.performClick()
        await { intercepted.size == 1 }
        // This runs anything that proceed(false) posted, so the isFinishing check sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("premium_paywall ${PLYPresentationAction.CLOSE}", intercepted[0])
        assertFalse(controller.get().isFinishing)

        answer = true
        // A nested placement opens in PLYActivity by its placement id
        fentenoScope.launch { Action(PLYPresentationAction.OPEN_PLACEMENT, JSONObject().put("placement", "streak_lost")).start(null) }
        await { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val nested = shadowOf(controller.get()).nextStartedActivity
        // A nested paywall is opened by placement id alone, so presentationId stays null.
        assertEquals(listOf("streak_lost", null), listOf(nested.getStringExtra("placementId"), nested.getStringExtra("presentationId")))

        button.performClick()
        await { controller.get().isFinishing }
        controller.pause().stop().destroy()
        // Exactly one CANCELLED with no plan arrives, despite the earlier recreate and the
        // rejected click.
        assertEquals(listOf(PLYProductViewResult.CANCELLED to null), results)
        // The paywall opened next is viewed again
        events.clear()
        paywall("onboarding").also { await { events.contains("PRESENTATION_VIEWED") } }.close()
    }

    // B8: the purchase button buys the selected plan; an unpaid purchase leaves the paywall open
    @Test
    fun purchaseFromThePaywallClosesItWithItsResult() {
        // The store knows only drops_premium, which is the product behind the plans tapped here.
        val store = StandInStore(setOf("drops_premium"))
        // The store is added after start() has built the SDK; close() clears it again.
        PLYStoreManager.getAvailableStores().add(store)
        val controller = paywall("onboarding")
        val content = controller.get().find<View>(R.id.content)
        await { content.texts().contains("Continue with Premium yearly") }
        val buy = { (content as ViewGroup).findViewWithText("Continue with Premium yearly").performClick() }

        buy()
        // The wait is fixed at 1.5 s because an unpaid purchase has no event to wait for.
        val settled = System.currentTimeMillis() + 1500
        await { System.currentTimeMillis() > settled }
        assertFalse(controller.get().isFinishing)

        // This arms only the next purchase to be paid.
        store.payNextPurchase()
        buy()
        await { controller.get().isFinishing }
        controller.pause().stop().destroy()
        // The yearly card is selected by default, so the purchase button buys premium_yearly.
        assertEquals(listOf(PLYProductViewResult.PURCHASED to "premium_yearly"), results)
    }

    // B8: a view of the app's own, closed without a purchase, tells its callback only
    @Test
    fun closingWithoutPurchaseGivesCancelledToTheCallback() {
        // A plain Activity stands for an app hosting the view itself, not PLYActivity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val told = mutableListOf<PLYProductViewResult>()
        val view = Fenteno.presentationView(activity, "onboarding", PLYPresentationProperties()) { result, _ -> told.add(result) }
        activity.setContentView(view)
        val button = view.find<View>(R.id.button_container)
        await { button.visibility == View.VISIBLE }

        button.performClick()
        // Closing detaches the view from its parent, which is the signal that it has closed.
        await { view.parent == null }
        assertEquals(listOf(PLYProductViewResult.CANCELLED), told)
        assertTrue(results.isEmpty())
        // The controller's listeners are emptied after close, so the callback is not kept past it.
        assertTrue(PLYPresentationViewController.listeners.isEmpty())
    }

    @Test
    fun unknownPlacementFailsToLoad() {
        val controller = paywall("nowhere")
        await { controller.get().isFinishing }
        // An unknown placement finishes the activity without the view ever loading.
        assertFalse(controller.get().presentationView().isLoaded)
        controller.close()

        var error: PLYError? = null
        // Fetching the same unknown placement reports PLYError.Unknown to the callback.
        Fenteno.fetchPresentation("nowhere") { _, e -> error = e }
        await { error != null }
        assertTrue(error is PLYError.Unknown)
    }

    // B9
    @Test
    fun fetchedClientPaywallIsReportedByTheApp() {
        var presentation: PLYPresentation? = null
        Fenteno.fetchPresentation("streak_lost") { p, _ -> presentation = p }
        await { presentation != null }
        val client = presentation!!
        // A CLIENT presentation is drawn by the app, which must report its display and close
        // itself.
        assertEquals(PLYPresentationType.CLIENT, client.type)
        assertEquals(listOf("rescue_pack"), client.plans.map { it.vendorId })

        Fenteno.clientPresentationDisplayed(client)
        Fenteno.clientPresentationClosed(client)
        // The events arrive in the order reported, and nothing else was logged since start().
        await { events == listOf("PRESENTATION_VIEWED", "PRESENTATION_CLOSED") }

        // A paywall drawn by the SDK is not the app's to report
        var normal: PLYPresentation? = null
        Fenteno.fetchPresentation("onboarding") { p, _ -> normal = p }
        await { normal != null }
        Fenteno.clientPresentationDisplayed(normal!!)
        // Idling lets any posted event run before the count is checked, so the absence of a third
        // event is real.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)
    }

    @Test
    fun verticalStackLaysOutItsChildren() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        // There are five components: a video with no view, label A with height 40 and leading
        // alignment, an empty vstack that expands to fill, label B with proportion 2, and label C
        // whose height of 200 is capped by a maxHeight of 30.
        val stack = getComponentView(parent, Component.from(JSONObject("""{"type": "vstack", "components": [
            {"type": "video"},
            {"type": "label", "text": "A", "style": {"height": 40, "hAlign": "leading"}},
            {"type": "vstack", "expandToFill": true},
            {"type": "label", "text": "B", "style": {"proportion": 2}},
            {"type": "label", "text": "C", "style": {"height": 200, "maxHeight": 30}}]}"""))) as VStackView
        parent.addView(stack.view)
        shadowOf(Looper.getMainLooper()).idle()

        val view = stack.view
        // No container for the component without a view; the others keep their own rules
        assertEquals(4, view.childCount)
        val params = { i: Int -> view.getChildAt(i).layoutParams as LinearLayout.LayoutParams }
        assertEquals(40, params(0).height)
        val label = (view.getChildAt(0) as ViewGroup).getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, label.width)
        // Leading alignment resolves to LEFT under left-to-right layout.
        assertEquals(Gravity.LEFT, Gravity.getAbsoluteGravity(label.gravity, View.LAYOUT_DIRECTION_LTR) and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals(0, params(1).height)
        // Expanding to fill gives height 0 and weight 1, so LinearLayout hands this child the
        // space left over.
        assertEquals(1f, params(1).weight)

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 600)
        // Proportions and max heights are applied only after measure and layout give the stack its
        // 300×600 size.
        stack.applyDimensionsConstraints()
        assertEquals(150, params(2).height)
        // C ends at its maxHeight of 30, not its height of 200.
        assertEquals(30, params(3).height)
    }
}
