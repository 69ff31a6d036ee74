/*
 * Holds one subscription read from JSON. purchaseToken and startedAt are required and throw when
 * missing; plan and expiresAt are optional. Both dates are parsed with Instant.parse, so they must
 * be ISO-8601 instants.
 */
package io.fenteno.models

import io.fenteno.storage.planFromJson
import io.fenteno.storage.string
import java.time.Instant
import java.util.Date
import org.json.JSONObject

/** One of the user's subscriptions; expiresAt is null for what does not expire. */
data class PLYSubscriptionData(val plan: PLYPlan?, val purchaseToken: String, val startedAt: Date, val expiresAt: Date?) {

    internal companion object {
        /** A subscription as GET /subscriptions writes it. */
        fun fromJson(json: JSONObject) = PLYSubscriptionData(
            plan = json.optJSONObject("plan")?.let { planFromJson(it) },
            purchaseToken = json.getString("purchaseToken"),
            startedAt = Date.from(Instant.parse(json.getString("startedAt"))),
            expiresAt = json.string("expiresAt")?.let { Date.from(Instant.parse(it)) }
        )
    }
}
