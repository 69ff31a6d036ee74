/*
 * Wraps the preferences so that each property reads and writes its key directly, with apply()
 * saving in the background. Only products is kept in memory, and it is lost on restart.
 */
package io.fenteno.storage

import android.content.Context
import io.fenteno.models.PLYProduct
import java.util.UUID

/**
 * The SDK's own storage (PLYManager.storage): the user's ids and counters in the "fenteno"
 * preferences, and the products last loaded from the backend in memory.
 */
class PLYStorage(context: Context) {

    internal val preferences = context.getSharedPreferences("fenteno", Context.MODE_PRIVATE)

    /** The id the app logged its user in with; null for an anonymous user. */
    var vendorUserId: String?
        get() = preferences.getString("vendor_user_id", null)
        set(value) = preferences.edit().putString("vendor_user_id", value).apply()

    /** Created on first use and kept until resetAnonymousUserId. */
    val anonymousUserId: String
        /**
         * Synchronized with resetAnonymousUserId, so two threads reading the id for the first time
         * cannot each create a different one.
         */
        @Synchronized get() = preferences.getString("anonymous_user_id", null) ?: resetAnonymousUserId()

    @Synchronized
    fun resetAnonymousUserId(): String =
        UUID.randomUUID().toString().also { preferences.edit().putString("anonymous_user_id", it).apply() }

    var numberOfSessions: Int
        get() = preferences.getInt("number_of_sessions", 0)
        set(value) = preferences.edit().putInt("number_of_sessions", value).apply()

    /**
     * Volatile, so a list set from a coroutine is seen by other threads.
     */
    @Volatile
    var products: List<PLYProduct> = emptyList()
}
