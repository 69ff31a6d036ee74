package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger

private suspend fun PLYPresentationView.applySelectedPresentation() {
    // Null when there is no current presentation; it is passed on unchanged.
    val template = PLYPresentationViewController.current?.presentation?.defaultPresentationVendorId
    PLYPresentationViewController.applySelectedForPresentation(null, template)
    PLYLogger.internalLog("Finished apply selected for Presentation after ${System.currentTimeMillis() - launchedTimeMs}")
}
