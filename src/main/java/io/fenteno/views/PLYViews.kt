/*
 * Helpers shared by the paywall views: building a component's view, wiring clicks, parsing
 * colours, converting dp, and turning style size strings into pixel values for layout params and
 * limits. The private size parser is the common path. computeHeight, computeWidth and
 * getProperDimensions each pass it a screen extent and the value that "fill" should mean for them,
 * then pick their own fallback when it returns null.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.presentation.containers.VStackView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.ImageComponentView
import io.fenteno.views.presentation.views.LabelView
import kotlin.math.roundToInt

/**
 * The view of [component], set up for [parent]; null for a component type that has no view.
 */
fun getComponentView(parent: ViewGroup, component: Component): FentenoView<out Component>? = when (component) {
    is Stack -> VStackView(parent.context, component)
    is Image -> ImageComponentView(parent.context, component)
    is Label -> LabelView(parent.context, component)
    else -> null
}?.apply { setup(parent) }

/**
 * Wraps the block so callers need not take the View argument that the listener receives.
 */
fun View.onClick(block: () -> Unit) = setOnClickListener { block() }

/** "#RRGGBB", "#AARRGGBB" or a colour name; [default] when null or not a colour. */
fun parseColor(color: String?, default: Int): Int =
    color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

/** dp to px. */
fun Int.px(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

fun Float.px(): Float = this * Resources.getSystem().displayMetrics.density

/** A style size in px against [total]: dp, "fill" ([fill]) or a percentage; null when not one. */
private fun size(value: String, total: Int, fill: Int): Int? = when {
    value == "fill" -> fill
    // Percentages are of the given total and rounded, e.g. "50%" with total 1080 gives 540; "abc%"
    // or "abc" give null, so each caller falls back to its own default.
    value.endsWith("%") -> value.dropLast(1).toFloatOrNull()?.let { (total * it / 100).roundToInt() }
    else -> value.toFloatOrNull()?.px()?.roundToInt()
}

/** A style height: WRAP_CONTENT when none, percentages of the screen height. */
fun View.computeHeight(height: String?): Int = height?.let {
    // Here "fill" becomes MATCH_PARENT, a negative layout constant, not a pixel count; an
    // unparsable height also ends in WRAP_CONTENT through the elvis.
    size(it, resources.displayMetrics.heightPixels, ViewGroup.LayoutParams.MATCH_PARENT)
} ?: ViewGroup.LayoutParams.WRAP_CONTENT

/** A style width: [default] when none, percentages of the screen width. */
fun View.computeWidth(width: String?, default: Int): Int = width?.let {
    size(it, resources.displayMetrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT)
} ?: default

/** A min/max limit in px against [screenSize] ("fill" is the whole of it); 0 for none. */
fun View.getProperDimensions(value: String?, screenSize: Int): Int =
    value?.let { size(it, screenSize, screenSize) } ?: 0

/**
 * Reads the direction from the context's configuration, not from any view's resolved layout
 * direction.
 */
fun FentenoView<*>.isRightToLeft(): Boolean =
    context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
