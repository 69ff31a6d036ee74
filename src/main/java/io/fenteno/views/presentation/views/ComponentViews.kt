/*
 * Leaf views of the paywall: an image filled asynchronously through coil, and a text view that
 * fills in plan names. Both do their work in init, so the paywall's model must already be the
 * controller's current one when they are created.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import coil.request.ImageRequest
import io.fenteno.managers.PLYManager
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label

/**
 * Loads its image through the SDK's coil loader; the paywall is told once the image is in (or
 * has failed), so it can be shown with its images.
 */
class ImageComponentView(context: Context, component: Image) : FentenoView<Image>(context, component) {

    override val componentView = ImageView(context).apply {
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    init {
        // Captured at creation, so the callback counts the image for the paywall that built this
        // view, even if another paywall is on top by then.
        val model = PLYPresentationViewController.current
        // Success and error both count the image as done, so a broken url does not hold the
        // paywall back from Loaded.
        PLYManager.coilImageLoader.enqueue(
            ImageRequest.Builder(context)
                .data(component.url?.url())
                .target(componentView)
                .listener(onSuccess = { _, _ -> model?.imageLoaded() }, onError = { _, _ -> model?.imageLoaded() })
                .build())
    }
}

class LabelView(context: Context, component: Label) : FentenoView<Label>(context, component) {

    override val componentView = TextView(context).apply {
        textSize = component.size
        setTextColor(parseColor(component.color?.color(), Color.BLACK))
        gravity = android.view.Gravity.CENTER
    }

    init {
        updateText()
    }

    /** Puts the name of the label's plan (its own, else the selected one) in place of {{plan.name}}. */
    fun updateText() {
        val planId = component.select?.takeIf { it.first == "plan" }?.second ?: PLYPresentationViewController.current?.selectedPlanId
        // Looks through the plans of every stored product by vendorId; an unknown or null id finds
        // no plan, and the placeholder becomes an empty string.
        val plan = PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.vendorId == planId }
        componentView.text = component.text.replace("{{plan.name}}", plan?.name ?: "")
    }
}
