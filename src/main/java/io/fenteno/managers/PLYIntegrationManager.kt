/*
 * Turns attributes into backend keys and hands them to the user data storage under source
 * "integration". For example, ATTRIBUTION_ID set to null sends {"attribution_id": null}.
 */
package io.fenteno.managers

import io.fenteno.ext.Attribute
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.EnumMap
import org.json.JSONObject

object PLYIntegrationManager {

    /** Sends the app's integration ids to the backend (source "integration"); a null value removes one. */
    fun setAttributes(attributes: EnumMap<Attribute, String?>) {
        val json = JSONObject()
        // JSONObject.NULL is needed because put with a plain null would remove the key instead of
        // sending it.
        attributes.forEach { (attribute, value) -> json.put(attribute.key, value ?: JSONObject.NULL) }
        PLYUserDataStorage.send(json, "integration")
    }
}
