/*
 * Base for views that hold other component views. setup resolves the container's min and max sizes
 * once, in px, against the screen, and addChild records each child in the same order its
 * FrameLayout is added to the view group. Limits and selection states both travel down the tree
 * recursively through children.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.views.getProperDimensions
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.FentenoView

/**
 * A component that holds others, each child in its own FrameLayout inside [view]. Its own
 * minimum and maximum sizes are resolved in px against the screen.
 */
abstract class ContainerView<T : Component>(
    override val context: Context,
    override val component: T
) : FentenoView<T>(context, component) {

    abstract val view: ViewGroup

    override val componentView: View
        get() = view

    private val mutableChildren = mutableListOf<FentenoView<out Component>>()
    val children: List<FentenoView<out Component>> = mutableChildren

    /**
     * 0 means no limit: getProperDimensions returns 0 when the style has no value or the value
     * cannot be parsed.
     */
    var componentMinWidth = 0
    var componentMaxWidth = 0
    var componentMinHeight = 0
    var componentMaxHeight = 0

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val metrics = context.resources.displayMetrics
        // Percentages and "fill" are measured against the screen, not the parent; e.g. maxWidth
        // "50%" on a screen 1080 px wide gives 540.
        componentMinWidth = view.getProperDimensions(component.style().minWidth, metrics.widthPixels)
        componentMaxWidth = view.getProperDimensions(component.style().maxWidth, metrics.widthPixels)
        componentMinHeight = view.getProperDimensions(component.style().minHeight, metrics.heightPixels)
        componentMaxHeight = view.getProperDimensions(component.style().maxHeight, metrics.heightPixels)
    }

    fun addChild(child: FentenoView<out Component>, container: FrameLayout) {
        mutableChildren.add(child)
        view.addView(container)
    }

    /** Child containers apply theirs too. */
    open fun applyDimensionsConstraints() {
        children.forEach { (it as? ContainerView<*>)?.applyDimensionsConstraints() }
    }

    /** The state passes on to the children that are not selectable themselves. */
    override fun updateState(state: String?) {
        super.updateState(state)
        (component as? Stack)?.state = state
        // A child with its own select is left to the controller's updateStates; e.g. in a selected
        // stack, a label without select becomes "selected" too.
        children.forEach { if (it.component.select == null) it.updateState(state) }
    }
}
