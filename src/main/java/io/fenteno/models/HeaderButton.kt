/*
 * Reads a paywall's header button description from JSON into read-only fields. Optional booleans
 * stay null when absent rather than false, so callers can tell a missing setting from a false one.
 */
package io.fenteno.models

import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.storage.string
import io.fenteno.views.presentation.models.Action
import org.json.JSONObject

/**
 * The value is upper-cased to the enum name, e.g. "leading" gives LEADING; a name with no matching
 * constant throws from valueOf.
 */
private fun JSONObject.alignment(key: String) =
    string(key)?.let { PLYHeaderButtonAlignment.valueOf(it.uppercase()) }

/**
 * The header (close) button of a paywall: where it sits, its text and icon, the actions it runs
 * and how many milliseconds after the paywall it appears.
 */
class HeaderButton(json: JSONObject) {

    class Text(json: JSONObject) {
        val text: CharSequence? = json.string("text")
        val size: Number? = if (json.has("size")) json.getDouble("size") else null
        val colors = PLYThemedValue.from(json.optJSONObject("color"))
    }

    class Icon(json: JSONObject) {
        val url = PLYThemedValue.from(json.optJSONObject("url"))
        val size: Int? = if (json.has("size")) json.getInt("size") else null
    }

    val isVisible: Boolean? = if (json.has("isVisible")) json.getBoolean("isVisible") else null
    val alignment: PLYHeaderButtonAlignment? = json.alignment("alignment")
    /**
     * Falls back to LEADING when absent, unlike alignment, which stays null.
     */
    val iconAlignment: PLYHeaderButtonAlignment = json.alignment("iconAlignment") ?: PLYHeaderButtonAlignment.LEADING
    val text = json.optJSONObject("text")?.let { Text(it) }
    val displayDefaultIcon: Boolean? = if (json.has("displayDefaultIcon")) json.getBoolean("displayDefaultIcon") else null
    val defaultIconTints = PLYThemedValue.from(json.optJSONObject("defaultIconTint"))
    val icon = json.optJSONObject("icon")?.let { Icon(it) }
    val spacerSize: Int = json.optInt("spacerSize", 0)
    val delay: Long = json.optLong("delay", 0)
    private val actions = Action.list(json.optJSONArray("actions"))

    fun actions(): List<Action> = actions
}
