/*
 * Coordinates every open paywall view model from one process-wide object. Each model registers
 * itself when it is built and unregisters in destroy, so the last one registered is the paywall on
 * top, and most operations here touch only that one. Taps on selectable views go through select,
 * which writes the model's selection map, walks every container tree to mark matching views
 * "selected", and then refreshes the labels. The purchase result and the plan are kept in volatile
 * fields, which the model writes before it asks for a close.
 */
package io.fenteno.views.presentation

import androidx.core.view.doOnLayout
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.LabelView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stack of open paywalls (one model per paywall, the last one on top), their selections, and
 * what they share: the result given when the outermost one closes, the actions interceptor and
 * the default result handler.
 */
object PLYPresentationViewController {

    /** Set across a configuration change; the next view takes them once. */
    var savedViewProperties: PLYPresentationProperties? = null

    /**
     * Copy-on-write, so close and selfClose iterate over a stable snapshot even if a model
     * registers or unregisters from another thread meanwhile.
     */
    private val models = CopyOnWriteArrayList<PLYPresentationViewModel>()
    val listeners: List<PLYPresentationViewModel> = models
    val current: PLYPresentationViewModel?
        get() = models.lastOrNull()

    var paywallActionHandler: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null
        private set
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
        private set

    @Volatile
    var purchaseResult: PLYProductViewResult? = null
    @Volatile
    var planToBuy: PLYPlan? = null
    @Volatile
    var isChangingOrientation = false

    internal fun register(model: PLYPresentationViewModel) = models.add(model)

    internal fun unregister(model: PLYPresentationViewModel) = models.remove(model)

    fun setPaywallActionHandler(handler: ((PLYPresentationInfo?, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)?) {
        paywallActionHandler = handler
    }

    fun setDefaultCallbackResultHandler(handler: (PLYProductViewResult, PLYPlan?) -> Unit) {
        defaultCallbackResultHandler = handler
    }

    fun addContainer(container: ContainerView<*>) {
        // With no paywall registered this does nothing, and the container is not kept.
        current?.containers?.add(container)
    }

    /** Closes every open paywall. */
    fun close() = models.forEach { it.emit(PresentationViewState.SelfClose(false)) }

    /** Closes the paywall on top, or all of them. */
    fun selfClose(all: Boolean) = (if (all) models.toList() else listOfNotNull(current)).forEach {
        // SelfClose(false) is sent even when all is true; the flag only chooses which models
        // receive it.
        it.emit(PresentationViewState.SelfClose(false))
    }

    /** The paywall on top is displayed again. */
    fun restoreState() {
        current?.emit(PresentationViewState.RestoreState)
    }

    /** Each container of the paywall on top applies its limits once it has been laid out. */
    suspend fun applyDimensionsConstraints() = withContext(Dispatchers.Main) {
        // doOnLayout runs at once when the view is already laid out, otherwise after the next
        // layout; views are touched here, hence the Main dispatcher.
        current?.containers?.forEach { container -> container.view.doOnLayout { container.applyDimensionsConstraints() } }
    }

    /**
     * The tapped view's own select value wins; defaultPlanVendorId is used only when there is no
     * view or the view has no select. With reset, the other groups are cleared before the plan is
     * stored.
     */
    suspend fun applySelectedForPlan(view: FentenoView<*>?, defaultPlanVendorId: String?, reset: Boolean) =
        select("plan", view?.component?.select?.second ?: defaultPlanVendorId, reset)

    suspend fun applySelectedForPresentation(view: FentenoView<*>?, vendorId: String?) =
        select("presentation", view?.component?.select?.second ?: vendorId)

    suspend fun applySelectedForOptions(id: String, default: String?) = select(id, default)

    /** A tap on a selectable component selects its value in its group. */
    internal suspend fun select(group: String, view: FentenoView<*>) = when (group) {
        "plan" -> applySelectedForPlan(view, null, false)
        "presentation" -> applySelectedForPresentation(view, null)
        else -> applySelectedForOptions(group, view.component.select?.second)
    }

    /** reset clears the other selections first. Views show "selected" where their value is chosen. */
    private suspend fun select(group: String, value: String?, reset: Boolean = false) = withContext(Dispatchers.Main) {
        val model = current ?: return@withContext
        if (reset) model.selections.clear()
        model.selections[group] = value
        // Every root tree is marked again, so a view selected earlier in this group loses its
        // state: with {plan: "a"} and a tap on "b", the view for ("plan","b") becomes "selected"
        // and the one for ("plan","a") becomes null.
        model.containers.forEach { updateStates(it, model) }
        updateAllLabels()
    }

    private fun updateStates(view: FentenoView<*>, model: PLYPresentationViewModel) {
        // A view without select is skipped here but still recursed into; containers push their
        // state down to such children in their updateState.
        view.component.select?.let { (group, value) -> view.updateState(if (model.selections[group] == value) "selected" else null) }
        (view as? ContainerView<*>)?.children?.forEach { updateStates(it, model) }
    }

    private fun views(view: FentenoView<*>): List<FentenoView<*>> =
        listOf(view) + ((view as? ContainerView<*>)?.children?.flatMap { views(it) } ?: emptyList())

    /** Labels show the names of the plans now loaded or selected. */
    fun updateAllLabels() {
        current?.containers?.flatMap { views(it) }?.forEach { (it as? LabelView)?.updateText() }
    }

    /** On TV the paywall on top takes the focus. */
    fun setupFocus() {
        current?.containers?.firstOrNull()?.view?.requestFocus()
    }

    /**
     * Once no paywall is open, events name no paywall plans and saved properties are dropped,
     * unless a configuration change recreates the paywall.
     */
    fun onViewDestroyedCleanup() {
        if (models.isNotEmpty()) return
        PLYEvent.clearPlans()
        // isChangingOrientation is set by destroy of the model just removed, so a rotation keeps
        // the properties that destroy saved for the recreated view.
        if (!isChangingOrientation) savedViewProperties = null
    }
}
