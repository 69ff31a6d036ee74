/*
 * Runs what a user triggers on a paywall. openPDFUrl tries a PDF viewer first, then any app that
 * opens the link. Action.start works out the plan an action is about, passes the action through
 * the optional interceptor on the main thread, and only then hands it to the controller of the
 * paywall currently shown.
 */
package io.fenteno.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a PDF in the app that shows PDFs, else in whatever opens the link.
 */
fun openPDFUrl(context: Context, url: String) {
    // NEW_TASK lets a non-activity context start the viewer. With the PDF MIME type set, only apps
    // declaring PDF support match.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        try {
            // The retry clears the type, so any app that handles the URL itself can take it. If
            // that also fails, the error is only logged.
            context.startActivity(intent.setDataAndType(Uri.parse(url), null))
        } catch (e: ActivityNotFoundException) {
            PLYLogger.e("No activity found to open $url", e)
        }
    }
}

/**
 * Runs one action of the paywall on top. The actions interceptor, when set, gets it first and it
 * is carried out only once the interceptor answers true. [view] is the tapped component; null for
 * the header button. A purchase without a plan buys the tapped component's plan, else the
 * selected one.
 */
suspend fun Action.start(view: FentenoView<*>?) {
    // With no paywall controller current, the action is dropped without a trace.
    val model = PLYPresentationViewController.current ?: return
    // The plan is chosen in order: the action's own plan, then the tapped component's select pair
    // when its first element is "plan", then, for PURCHASE only, the paywall's selected plan. A
    // purchase without a plan, tapped on a component selecting ("plan", "monthly"), therefore buys
    // "monthly".
    val planId = plan ?: view?.component?.select?.takeIf { it.first == "plan" }?.second
        ?: model.selectedPlanId.takeIf { type == PLYPresentationAction.PURCHASE }
    // Any exception thrown by the plan lookup leaves the parameters with a null plan instead of
    // failing the action.
    val parameters = PLYPresentationActionParameters(url, title, runCatching { Fenteno.plan(planId) }.getOrNull(), offer, presentation, placement)
    PLYPresentationViewController.paywallActionHandler?.let { handler ->
        val proceed = CompletableDeferred<Boolean>()
        // The handler runs on the main thread, and this coroutine waits until it calls proceed. If
        // proceed is never called, the action never runs.
        withContext(Dispatchers.Main) { handler(model.info(), type, parameters) { proceed.complete(it) } }
        if (!proceed.await()) {
            PLYLogger.d("Action $type stopped by the paywall actions interceptor")
            return
        }
    }
    model.run(type, parameters)
}
