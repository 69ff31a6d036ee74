package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.delay

private suspend fun PLYPresentationView.checkLoadTimeout() {
    // Waits 1000 ms, then forces onLoaded only if loading has not finished.
    delay(1000L)
    if (!viewLoaded) {
        PLYLogger.internalLog("Load display from timeout in ${System.currentTimeMillis() - launchedTimeMs}")
        onLoaded()
    }
}
