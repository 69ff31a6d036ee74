/*
 * Records an SDK event. The app's listener hears it on the main thread, and the event is posted to
 * the backend through PLYNetworkManager. Both get the same timestamp.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.views.toISO8601
import java.util.Date
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object PLYEventManager {

    /** Tells Fenteno.eventListener (main thread) and posts the event to the backend. */
    fun newEvent(event: PLYEvent) {
        // Taken once, so the listener and the backend get the same time.
        val date = Date()
        val properties = event.properties()
        PLYLogger.d("Event ${event.name} $properties")
        fentenoScope.launch(Dispatchers.Main) { Fenteno.eventListener?.onEvent(date, event.name, properties) }
        // Undispatched: the request takes the user's ids now, and events leave in the order they were made.
        fentenoScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                PLYNetworkManager.post("/events", JSONObject()
                    .put("name", event.name)
                    .put("date", date.toISO8601())
                    .put("properties", JSONObject(properties)))
            } catch (e: Exception) {
                // A failed send is only logged and is not retried.
                PLYLogger.e("Unable to send event ${event.name}: ${e.message}", e)
            }
        }
    }
}
