/*
 * Parses a paywall's JSON into a tree of component models. Component.from picks the class by
 * "type", stacks parse their "components" array recursively through it, and every component reads
 * its style, actions and select pair from its own object. Parsing happens eagerly in the
 * constructors, so a malformed required field throws while the tree is being built.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.PLYPresentationAction
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYThemedValue
import io.fenteno.storage.string
import org.json.JSONArray
import org.json.JSONObject

/**
 * Layout of a component. Sizes are dp numbers, "fill", or a percentage of the screen ("50%");
 * alignments are "leading"/"center"/"trailing" and "top"/"center"/"bottom".
 */
class Style(json: JSONObject) {
    val hAlign = json.string("hAlign")
    val vAlign = json.string("vAlign")
    val width = json.string("width")
    val height = json.string("height")
    val minWidth = json.string("minWidth")
    val maxWidth = json.string("maxWidth")
    val minHeight = json.string("minHeight")
    val maxHeight = json.string("maxHeight")
    val marginTop = json.float("marginTop")
    val marginBottom = json.float("marginBottom")
    val marginLeft = json.float("marginLeft")
    val marginRight = json.float("marginRight")
    val proportion: Double? = json.float("proportion")?.toDouble()
    val backgroundColor = PLYThemedValue.from(json.optJSONObject("backgroundColor"))
    val selectedBackgroundColor = PLYThemedValue.from(json.optJSONObject("selectedBackgroundColor"))

    /**
     * isNull is true for both a missing key and JSON null, so both give null; getDouble also
     * accepts numeric strings.
     */
    private fun JSONObject.float(key: String) = if (isNull(key)) null else getDouble(key).toFloat()
}

/** One step a tap runs, e.g. {"action": "purchase", "plan": "premium_yearly"}. */
class Action(val type: PLYPresentationAction, json: JSONObject) {
    val url = json.string("url")
    val title = json.string("title")
    val plan = json.string("plan")
    val offer = json.optJSONObject("offer")?.let { PLYPromoOffer(it.string("vendorId"), it.string("storeOfferId")) }
    val presentation = json.string("presentation")
    val placement = json.string("placement")

    companion object {
        // A missing array gives an empty list; the action name is upper-cased to match the enum,
        // e.g. "purchase" becomes PURCHASE, and an unknown name makes valueOf throw.
        fun list(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { index ->
            array!!.getJSONObject(index).let { Action(PLYPresentationAction.valueOf(it.getString("action").uppercase()), it) }
        }
    }
}

/**
 * A node of the paywall's component tree. A type this SDK does not draw stays a plain Component
 * and gets no view. A component with "select" ({"group": "plan", "value": "premium_yearly"}) is
 * selected by a tap; one with "actions" runs them.
 */
open class Component(json: JSONObject) {
    private val style = Style(json.optJSONObject("style") ?: JSONObject())
    /**
     * Null keeps "not set" apart from false.
     */
    val expandToFill: Boolean? = if (json.has("expandToFill")) json.getBoolean("expandToFill") else null
    val actions = Action.list(json.optJSONArray("actions"))
    /**
     * Both group and value are required: getString throws when either one is missing.
     */
    val select: Pair<String, String>? = json.optJSONObject("select")?.let { it.getString("group") to it.getString("value") }

    fun style() = style

    fun hasHeight() = style.height != null

    companion object {
        /**
         * A missing or unknown type becomes a bare Component, which getComponentView maps to no
         * view.
         */
        fun from(json: JSONObject): Component = when (json.string("type")) {
            "vstack" -> Stack(json)
            "image" -> Image(json)
            "label" -> Label(json)
            else -> Component(json)
        }
    }
}

/** A vertical stack; [state] ("selected" or null) passes on to its children. */
class Stack(json: JSONObject) : Component(json) {
    /**
     * Each child goes through from, so nested stacks build their whole subtree.
     */
    private val components = json.optJSONArray("components").let { array ->
        (0 until (array?.length() ?: 0)).map { from(array!!.getJSONObject(it)) }
    }
    /**
     * Changed at runtime by ContainerView.updateState.
     */
    var state: String? = null

    fun components(): List<Component> = components
}

class Image(json: JSONObject) : Component(json) {
    val url = PLYThemedValue.from(json.optJSONObject("url"))
}

/** Text; "{{plan.name}}" shows the name of its plan (its select's plan, else the selected one). */
class Label(json: JSONObject) : Component(json) {
    /**
     * optString gives an empty string when the text is missing.
     */
    val text = json.optString("text")
    val size: Float = json.optDouble("size", 16.0).toFloat()
    val color = PLYThemedValue.from(json.optJSONObject("color"))
}
