/*
 * Keeps the user's identity in PLYManager.storage and tells the backend of logins. resetUser
 * writes the new id at once. If the SDK is not initialized yet, the login request waits, and
 * sendPendingLogin later sends it with the stored callback. Logging out never calls the backend.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Who the user is: an id given by the app (login) or, without one, the anonymous id.
 */
object PLYUserManager {

    /** Callback of a login made before the SDK started; configure sends the login and tells it. */
    private var pendingCallback: ((Boolean) -> Unit)? = null

    /**
     * Logs [userId] in (sent to the backend, [callback] told whether it was accepted) or, with
     * null, logs the user out: the device becomes a new anonymous user. The previous user's local
     * attributes stay with that user: they are dropped here, with no removal sent.
     */
    fun resetUser(userId: String?, callback: ((Boolean) -> Unit)?) {
        val storage = PLYManager.storage
        PLYManager.clearSubscriptions()
        // Attributes are dropped on logout or on a switch to another id, not on a repeated login:
        // with "a" stored, resetUser("a") keeps them and resetUser("b") drops them.
        if (userId == null || storage.vendorUserId.let { it != null && it != userId }) PLYUserDataStorage.dropLocalAttributes()
        if (userId == null) {
            storage.vendorUserId = null
            storage.resetAnonymousUserId()
            // Called at once on the caller's thread, always with true.
            callback?.invoke(true)
            return
        }
        storage.vendorUserId = userId
        if (!PLYManager.isInitialized) {
            // Only the latest callback is kept; a second early login replaces the first one's
            // callback, which is then never called.
            pendingCallback = callback
            return
        }
        fentenoScope.launch {
            val accepted = login(userId)
            withContext(Dispatchers.Main) { callback?.invoke(accepted) }
        }
    }

    internal suspend fun sendPendingLogin() {
        val callback = pendingCallback.also { pendingCallback = null }
        // With no stored id it returns before the callback, which is then never called.
        val accepted = PLYManager.storage.vendorUserId?.let { login(it) } ?: return
        withContext(Dispatchers.Main) { callback?.invoke(accepted) }
    }

    /**
     * Only a PLYError counts as a refusal and gives false; other exceptions are not caught here.
     */
    private suspend fun login(userId: String): Boolean = try {
        PLYNetworkManager.post("/users/login", JSONObject()
            .put("vendorUserId", userId)
            .put("anonymousUserId", PLYManager.storage.anonymousUserId))
        true
    } catch (e: PLYError) {
        PLYLogger.e("Unable to log $userId in: ${e.message}", e)
        false
    }
}
