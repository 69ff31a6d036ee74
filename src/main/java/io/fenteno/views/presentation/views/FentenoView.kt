/*
 * Binds a Component model to an Android view. setup first draws the unselected background; then,
 * for a component with actions or a select, it makes the view focusable on TV and wires a click
 * handler. Each click runs on the main dispatcher in fentenoScope, first reporting the select
 * group to PLYPresentationViewController and then starting every action in list order. updateState
 * is the one place where a state string becomes the view's selected flag and background color.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.fentenoScope
import io.fenteno.common.isTV
import io.fenteno.common.start
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Component
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pairs a component model with its Android view. A tap runs the component's actions in order;
 * a component with a select is selected instead.
 */
abstract class FentenoView<T : Component>(open val context: Context, open val component: T) {

    abstract val componentView: View

    open fun setup(parent: ViewGroup) {
        // Passing null draws the unselected look before any click can change it.
        updateState(null)
        if (component.actions.isEmpty() && component.select == null) return
        componentView.isFocusable = context.isTV()
        componentView.onClick {
            fentenoScope.launch(Dispatchers.Main) {
                component.select?.let { (group, _) -> PLYPresentationViewController.select(group, this@FentenoView) }
                component.actions.forEach { it.start(this@FentenoView) }
            }
        }
    }

    /** "selected" marks the view selected and gives it the selected background, if any. */
    open fun updateState(state: String?) {
        val selected = state == "selected"
        componentView.isSelected = selected
        // Falls back to backgroundColor when unselected and also when selected without a
        // selectedBackgroundColor; with neither color set, the view's current background is left
        // as it is.
        val colors = component.style().selectedBackgroundColor.takeIf { selected } ?: component.style().backgroundColor
        colors?.color()?.let { componentView.setBackgroundColor(parseColor(it, 0)) }
    }
}
