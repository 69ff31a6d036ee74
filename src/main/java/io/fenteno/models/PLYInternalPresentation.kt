/*
 * Parses a paywall description from JSON once, at construction, into fields. Colours are kept as
 * PLYThemedValue and resolved on each call, so the result follows the current dark mode setting.
 * Optional parts read as null or empty when absent.
 */
package io.fenteno.models

import io.fenteno.ext.PLYPresentationType
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.storage.string
import io.fenteno.views.presentation.models.Component
import org.json.JSONArray
import org.json.JSONObject

/**
 * A value given for the light and the dark theme, e.g. {"light": "#FFFFFF", "dark": "#000000"};
 * the dark one is used in dark mode when it is given.
 */
class PLYThemedValue(json: JSONObject) {
    private val light = json.string("light")
    private val dark = json.string("dark")

    /**
     * Dark is chosen only when it is given and dark mode is on; otherwise light is returned, which
     * may itself be null.
     */
    private fun value() = if (dark != null && PLYPresentationManager.isDarkMode()) dark else light

    fun color(): String? = value()

    fun url(): String? = value()

    companion object {
        fun from(json: JSONObject?) = json?.let { PLYThemedValue(it) }
    }
}

/** An option group of a paywall and the option selected first. */
class Select(val id: String, val default: String?)

/**
 * A null array gives an empty list; the !! is reached only when the range is non-empty, so the
 * receiver is non-null there.
 */
internal fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }

/**
 * A paywall as the backend describes it (GET /presentations): colours, the root component, the
 * header button, the plans it sells, its option groups and default selections.
 */
class PLYInternalPresentation(json: JSONObject, val requestId: String?) {
    val id: String? = json.string("id")
    val vendorId: String? = json.string("vendorId")
    val placementId: String? = json.string("placementId")
    /**
     * Any other value, a missing type included, gives NORMAL.
     */
    val type = if (json.string("type") == "client") PLYPresentationType.CLIENT else PLYPresentationType.NORMAL
    val defaultPlanVendorId: String? = json.string("defaultPlanVendorId")
    val defaultPresentationVendorId: String? = json.string("defaultPresentationVendorId")
    /**
     * Every select needs an id, since getString throws without one; its default may be missing.
     */
    val selects: List<Select>? = json.optJSONArray("selects")?.let { array ->
        (0 until array.length()).map { array.getJSONObject(it).run { Select(getString("id"), string("default")) } }
    }
    private val backgroundColors = PLYThemedValue.from(json.optJSONObject("backgroundColor"))
    private val closeButtonColors = PLYThemedValue.from(json.optJSONObject("closeButtonColor"))
    private val plans = json.optJSONArray("plans").strings()
    private val root = json.optJSONObject("root")?.let { Component.from(it) }
    private val headerButton = json.optJSONObject("headerButton")?.let { HeaderButton(it) }

    fun backgroundColor(): String? = backgroundColors?.color()

    fun closeButtonColor(): String? = closeButtonColors?.color()

    fun rootComponent(): Component? = root

    /** Vendor ids of the plans the paywall sells. */
    fun plans(): List<String> = plans

    fun headerButton(): HeaderButton? = headerButton
}
