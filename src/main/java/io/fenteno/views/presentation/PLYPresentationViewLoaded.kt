package io.fenteno.views.presentation

import android.view.View
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

private fun PLYPresentationView.showLoadedView(scope: CoroutineScope) {
    // isLoaded is set below, so this block runs at most once per view.
    if (!isLoaded) {
        PLYPresentationViewController.current?.presentation?.headerButton()?.let { headerButton ->
            scope.launch {
                // Waits headerButton.delay milliseconds before showing the button.
                kotlinx.coroutines.delay(headerButton.delay)
                displayHeaderButton(headerButton)
            }
        }

        if (!PLYPresentationViewController.isChangingOrientation) {
            // No viewed event is sent while the orientation is changing.
            PLYEventManager.newEvent(
                PLYEvent.PresentationViewed(
                    PLYPresentationManager.networkRequestDuration
                )
            )
            PLYPresentationViewController.isChangingOrientation = false
        }
        PLYSessionManager.numberOfPresentationsDisplayed++
        PLYSessionManager.lastPresentationDisplayedAt = Date()
        model.presentation?.id?.let { PLYSessionManager.lastPresentationDisplayed = it }
        model.presentation?.placementId?.let { PLYSessionManager.lastPlacementDisplayed = it }
        callbackPaywallLoaded?.invoke(true)
        // Cleared so the loaded callback fires only once.
        callbackPaywallLoaded = null
        isLoaded = true
    }

    // Runs on every call, even after the first load.
    contentLoadingProgress.visibility = View.GONE
    contentLayout.visibility = View.VISIBLE

    PLYLogger.internalLog("View visible in ${System.currentTimeMillis() - launchedTimeMs}")
}
