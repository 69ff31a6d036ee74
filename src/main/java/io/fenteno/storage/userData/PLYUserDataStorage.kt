/*
 * Stores the attributes as one JSON object in the preferences, loading and saving it whole on
 * every change. Each public change is @Synchronized, so load, save, listener call and send happen
 * as one step. send queues the request on a mutex, so the backend gets changes in the order they
 * were made.
 */
package io.fenteno.storage.userData

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYNetworkManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's own attributes, kept in the SDK's preferences as {key: {type, value}} so that they
 * read back with their type. Each change is sent to the backend (POST /attributes, source "user",
 * null for a removal) and told to Fenteno.userAttributeListener.
 */
object PLYUserDataStorage {

    private const val KEY = "user_attributes"

    /** Sends one change at a time, in the order they were made (the lock is fair). */
    private val sending = Mutex()

    /**
     * No saved value reads as an empty object.
     */
    private fun load() = JSONObject(PLYManager.storage.preferences.getString(KEY, null) ?: "{}")

    private fun save(attributes: JSONObject) = PLYManager.storage.preferences.edit().putString(KEY, attributes.toString()).apply()

    /** String, Int, Float or Boolean; dates and instants as their ISO-8601 string; arrays as lists. */
    fun getUserAttribute(key: String): Any? = load().optJSONObject(key)?.let { read(it) }

    /**
     * Maps every stored key to its read value; an empty store gives an empty map.
     */
    fun getUserAttributes(): Map<String, Any?> = load().let { attributes ->
        attributes.keys().asSequence().associateWith { read(attributes.getJSONObject(it)) }
    }

    @Synchronized
    fun setUserAttribute(key: String, value: PLYUserAttributeValue) {
        // Lists become JSON arrays so they are stored and sent as arrays; other values go in as
        // they are.
        val json = (value.value as? List<*>)?.let { JSONArray(it) } ?: value.value
        save(load().put(key, JSONObject().put("type", value.type).put("value", json)))
        Fenteno.userAttributeListener?.onUserAttributeSet(key, value.value, PLYUserAttributeSource.CLIENT)
        // Only this key is sent, not the whole set.
        send(JSONObject().put(key, json))
    }

    @Synchronized
    fun removeUserAttribute(key: String, source: PLYUserAttributeSource) {
        val attributes = load()
        // An unknown key changes nothing: there is no save, listener call or request.
        if (attributes.remove(key) == null) return
        save(attributes)
        Fenteno.userAttributeListener?.onUserAttributeRemoved(key, source)
        // JSONObject.NULL, rather than a missing key, tells the backend the attribute was removed.
        send(JSONObject().put(key, JSONObject.NULL))
    }

    @Synchronized
    fun clearUserAttributes() {
        // Keys are taken before the wipe so each can be reported as removed.
        val keys = load().keys().asSequence().toList()
        if (keys.isEmpty()) return
        save(JSONObject())
        keys.forEach { Fenteno.userAttributeListener?.onUserAttributeRemoved(it, PLYUserAttributeSource.CLIENT) }
        // One request covers all keys, e.g. keys a and b send {"a": null, "b": null}.
        send(JSONObject().apply { keys.forEach { put(it, JSONObject.NULL) } })
    }

    /** The user changed: the previous user's attributes leave this device only, the backend keeps them. */
    @Synchronized
    fun dropLocalAttributes() = save(JSONObject())

    /**
     * The stored type picks the reader; floats come back from a double, and string, date, instant
     * and unknown types all read as strings.
     */
    private fun read(attribute: JSONObject): Any? = when (attribute.getString("type")) {
        "int" -> attribute.getInt("value")
        "float" -> attribute.getDouble("value").toFloat()
        "boolean" -> attribute.getBoolean("value")
        "string_array" -> attribute.getJSONArray("value").let { a -> List(a.length()) { a.getString(it) } }
        "int_array" -> attribute.getJSONArray("value").let { a -> List(a.length()) { a.getInt(it) } }
        "float_array" -> attribute.getJSONArray("value").let { a -> List(a.length()) { a.getDouble(it).toFloat() } }
        "boolean_array" -> attribute.getJSONArray("value").let { a -> List(a.length()) { a.getBoolean(it) } }
        else -> attribute.getString("value")
    }

    /** Sends [attributes] of [source] ("user" or "integration") after the changes made before them. */
    internal fun send(attributes: JSONObject, source: String = "user") = fentenoScope.launch(start = CoroutineStart.UNDISPATCHED) {
        sending.withLock {
            try {
                PLYNetworkManager.post("/attributes", JSONObject().put("attributes", attributes).put("source", source))
            } catch (e: Exception) {
                PLYLogger.e("Unable to send $source attributes: ${e.message}", e)
            }
        }
    }
}
