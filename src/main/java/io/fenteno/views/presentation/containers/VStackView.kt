/*
 * Lays out a Stack component's children in a vertical PLYStackLayout, wrapping each child view in
 * its own FrameLayout container. setup applies size bounds and gravity from the style, then posts
 * the child build, but only while the layout is still empty. Each child is then sized in posted
 * passes, which run in the order they were posted: container height and weight, the child's own
 * size, its side margins, and a closing pass that settles the weights again.
 * applyDimensionsConstraints later reads measured sizes to apply aspect proportion and min/max
 * limits. Every pass pairs `children` with the container at the same child index.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.abs
import kotlin.math.roundToInt

class VStackView(
    override val context: Context,
    override val component: Stack
): ContainerView<Stack>(context, component) {

    override val view: PLYStackLayout = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        view.orientation = LinearLayout.VERTICAL

        view.tag = "vstack"

        // Unknown or missing hAlign values keep this centered default.
        var horizontalGravity = Gravity.CENTER_HORIZONTAL

        when(component.style().hAlign) {
            "leading" -> { horizontalGravity = Gravity.START }
            "trailing" -> { horizontalGravity = Gravity.END }
            "center" -> { horizontalGravity = Gravity.CENTER_HORIZONTAL }
        }

        // Without a known vertical alignment, falls back to the horizontal one (or START when centered)
        var verticalGravity = if (horizontalGravity != Gravity.CENTER_HORIZONTAL) horizontalGravity else Gravity.START

        when(component.style().vAlign) {
            "top" -> { verticalGravity = Gravity.TOP }
            "bottom" -> { verticalGravity = Gravity.BOTTOM }
            "center", "middle" -> { verticalGravity = Gravity.CENTER_VERTICAL }

        }

        // For values on different axes, such as CENTER_HORIZONTAL and TOP, xor gives the same mask
        // as or.
        view.gravity = horizontalGravity xor verticalGravity
        view.setHorizontalGravity(horizontalGravity)
        view.setVerticalGravity(verticalGravity)

        // A second setup call on an already populated stack keeps its existing children instead of
        // rebuilding them.
        if (view.childCount > 0) return

        // Building is deferred to the message queue, and removeAllViews clears any views added
        // before the post runs.
        view.post {
            view.removeAllViews()

            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            displayChildren(component)
        }
    }

    /**
     * Each component that yields a view gets one container and one addChild call, in component
     * order, so container index and `children` index stay in step.
     */
    private fun displayChildren(component: Stack) {
        component.components().forEach { childComponent ->


            val childContainer = FrameLayout(context).apply {
                id = View.generateViewId()
            }

            // A null view adds nothing, so later passes read containers and children by child
            // index, not by component index.
            getComponentView(childContainer, childComponent)?.let { child ->

                // Assure component has an Id
                if (child.componentView.id == View.NO_ID) {
                    child.componentView.id = View.generateViewId()
                }

                // On TV, non-image children may draw outside their container's bounds.
                if (getDeviceType(context) == "TV" && childComponent !is Image) {
                    childContainer.clipChildren = false
                }

                // The child receives the stack's state before it is attached to its container.
                child.updateState(component.state)

                childContainer.addView(child.componentView)

                addChild(child, childContainer)

                adjustLayoutParams(childComponent, child, childContainer, component.components().filter { !it.hasHeight() }.size)
            }
        }

        // second round to adjust proportions
        view.post {
            // This repeats the weight rule from adjustLayoutParams after all children have been
            // added. For example, two children that expand and have no height both get weight 1,
            // so each takes half of the leftover space.
            children.forEachIndexed { index, child ->

                val childComponent = child.component
                // This cast relies on the stack holding only the FrameLayout containers that
                // displayChildren added.
                val container = view.getChildAt(index) as FrameLayout
                val lp = container.layoutParams as LinearLayout.LayoutParams

                if (shouldTakeRemainingSpaceVertically(
                        child,
                        childComponent,
                        component.components().filter { !it.hasHeight() }.size)
                ) {
                    lp.weight = 1.0f
                    lp.height = 0
                } else {
                    lp.height = container.computeHeight(childComponent.style().height)
                    lp.weight = 0f
                }

                container.layoutParams = lp
            }
        }
    }

    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithoutHeight: Int
    ) {
        // A container that expands takes height 0 with weight 1, so LinearLayout gives it the
        // leftover space. Otherwise it gets a fixed computed height and no weight.
        val (height, weight) = if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithoutHeight)) {
            0 to 1f
        } else {
            container.computeHeight(childComponent.style().height) to 0f
        }

        // Containers always span the stack's full width. Horizontal placement comes from the
        // gravity of the child inside the container.
        val containerLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
            weight
        ).apply {
            // Top and bottom margins go on the container, while left and right margins go on the
            // child in a later pass. A null margin becomes 0.
            topMargin = childComponent.style().marginTop?.px()?.roundToInt() ?: 0
            bottomMargin = childComponent.style().marginBottom?.px()?.roundToInt() ?: 0


            gravity = getGravityOfComponent(childComponent)
        }
        container.layoutParams = containerLayoutParams

        // Height of child
        container.post {
            // An expanding child fills the container, whose size is already set by its weight.
            val height = if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithoutHeight)) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                child.componentView.computeHeight(childComponent.style().height)
            }

            // When a width is set, computeWidth also receives WRAP_CONTENT if hAlign is set, and
            // MATCH_PARENT otherwise. Without a width, hAlign alone gives WRAP_CONTENT, and no
            // alignment at all gives MATCH_PARENT.
            val width = when {
                childComponent.style().width != null -> container.computeWidth(
                    childComponent.style().width,
                    if (childComponent.style().hAlign != null) {
                        // If element is set as Center, Left or Right, it should use WRAP_CONTENT
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    } else {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                )
                childComponent.style().hAlign != null -> ViewGroup.LayoutParams.WRAP_CONTENT
                else -> ViewGroup.LayoutParams.MATCH_PARENT
            }


            // Gravity is passed only when some alignment is set. Without gravity, FrameLayout
            // places the child at its top-start corner.
            child.componentView.layoutParams = if (childComponent.style().hAlign == null && childComponent.style().vAlign == null) FrameLayout.LayoutParams(
                width,
                height
            ) else FrameLayout.LayoutParams(
                width,
                height,
                getGravityOfComponent(childComponent)
            )
        }

        // Margins
        container.post {
            // This post was queued after the sizing post on the same container, so it runs second
            // and finds the FrameLayout.LayoutParams set there.
            val childContainerLayoutParams =
                child.componentView.layoutParams as FrameLayout.LayoutParams
            childContainerLayoutParams.marginStart =
                childComponent.style().marginLeft?.px()?.roundToInt() ?: 0
            childContainerLayoutParams.marginEnd =
                childComponent.style().marginRight?.px()?.roundToInt() ?: 0
            child.componentView.layoutParams = childContainerLayoutParams
        }

    }

    private fun shouldTakeRemainingSpaceVertically(
        childView: FentenoView<out Component>,
        child: Component,
        numberOfChildWithoutHeight: Int
    ) =
        child.expandToFill == true && !child.hasHeight()

    /**
     * Both axes fall back to center for unknown or null values. For example, "trailing" and
     * "bottom" give END combined with BOTTOM.
     */
    private fun getGravityOfComponent(component: Component): Int {
        return when (component.style().hAlign) {
            "leading" -> {
                Gravity.START
            }
            "trailing" -> {
                Gravity.END
            }
            "center" -> {
                Gravity.CENTER_HORIZONTAL
            }
            else -> {
                Gravity.CENTER_HORIZONTAL
            }
        } xor when (component.style().vAlign) {
            "top" -> {
                Gravity.TOP
            }
            "bottom" -> {
                Gravity.BOTTOM
            }
            "center" -> {
                Gravity.CENTER_VERTICAL
            }
            else -> {
                Gravity.CENTER_VERTICAL
            }
        }
    }


    /**
     * This runs against measured sizes, so each limit is compared with the container's size from
     * the last layout pass.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        val r = Rect()
        view.getWindowVisibleDisplayFrame(r)
        // Uses the visible window frame as the screen size. If the frame is empty, the stack's own
        // measured size is used instead.
        val screenHeight: Int = abs(r.bottom - r.top)
        val screenWidth: Int = abs(r.right - r.left)

        val realScreenHeight = if (screenHeight == 0) view.measuredHeight else screenHeight
        val realScreenWidth = if (screenWidth == 0) view.measuredWidth else screenWidth

        children.forEachIndexed { index, child ->

            val childComponent = child.component
            // The nullable cast skips any child whose container is not present at that index.
            val container = view.getChildAt(index) as FrameLayout?

            if (container != null) {

                val proportion = childComponent.style().proportion ?: 0.0
                if (proportion > 0) {
                    // Proportion acts as a width-to-height ratio of the stack. For example, a
                    // width of 300px with proportion 1.5 gives a height of 200. Clearing the
                    // weight keeps that height fixed.
                    val height = (view.measuredWidth / proportion).roundToInt()
                    val lp = container.layoutParams as LinearLayout.LayoutParams
                    lp.height = height
                    lp.weight = 0f
                    container.layoutParams = lp
                }

                // Each limit comes from the style and is resolved with the screen size as the
                // reference for that axis.
                val maxWidth =
                    container.getProperDimensions(childComponent.style().maxWidth, realScreenWidth)
                val minWidth =
                    container.getProperDimensions(childComponent.style().minWidth, realScreenWidth)
                val maxHeight =
                    container.getProperDimensions(childComponent.style().maxHeight, realScreenHeight)
                val minHeight =
                    container.getProperDimensions(childComponent.style().minHeight, realScreenHeight)

                // A limit only ever shrinks a container that measured larger than it. The weight
                // is cleared only for horizontal stacks, and setup always makes this one vertical.
                if (maxWidth > 0) {
                    if (container.measuredWidth > maxWidth) {
                        val lp = container.layoutParams as LinearLayout.LayoutParams
                        lp.width = maxWidth
                        if (view.orientation == LinearLayout.HORIZONTAL) {
                            lp.weight = 0f
                        }
                        container.layoutParams = lp
                    }
                }

                // Clearing the weight is needed here because a weighted container in a vertical
                // stack would otherwise ignore the capped height.
                if (maxHeight > 0) {
                    if (container.measuredHeight > maxHeight) {
                        val lp = container.layoutParams as LinearLayout.LayoutParams
                        lp.height = maxHeight
                        if (view.orientation == LinearLayout.VERTICAL) {
                            lp.weight = 0f
                        }
                        container.layoutParams = lp
                    }
                }

                // Minimum sizes are set on every pass, whether or not any maximum applied.
                container.minimumHeight = minHeight
                container.minimumWidth = minWidth
            }
        }

    }
}
