package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Attribute
import io.fenteno.ext.PLYLogger
import java.util.EnumMap
import kotlinx.coroutines.launch
import org.json.JSONObject

object PLYIntegrationManager {

    /** Sends the app's integration ids to the backend (source "integration"); a null value removes one. */
    fun setAttributes(attributes: EnumMap<Attribute, String?>) {
        val json = JSONObject()
        attributes.forEach { (attribute, value) -> json.put(attribute.key, value ?: JSONObject.NULL) }
        fentenoScope.launch {
            try {
                PLYNetworkManager.post("/attributes", JSONObject().put("attributes", json).put("source", "integration"))
            } catch (e: Exception) {
                PLYLogger.e("Unable to send integration attributes: ${e.message}", e)
            }
        }
    }
}
