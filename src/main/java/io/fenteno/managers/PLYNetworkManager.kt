/*
 * Performs the SDK's HTTP calls. get and post build the path; request resolves the base address
 * once per reset, adds the key and the user's ids, and turns the response into JSON or a PLYError.
 * The blocking I/O runs on Dispatchers.IO. The default ids read PLYManager.storage, so setContext
 * must have run.
 */
package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JSON requests to the backend of Fenteno.environment, with the API key and the user's ids.
 * Unreachable backend or timeout (Fenteno.networkTimeOut seconds): CloudServiceNetworkConnectionFailed;
 * refused key (401): Configuration; other failures: Unknown with the backend's message.
 */
object PLYNetworkManager {

    /** Backend address, read from the environment on the first request after a reset. */
    @Volatile
    private var baseUrl: String? = null

    fun reset() {
        baseUrl = null
    }

    suspend fun get(path: String, query: Map<String, String?> = emptyMap()): JSONObject {
        // Null values are dropped. For example, presentationId "p1" with placementId null gives
        // "/presentations?presentationId=p1".
        val parameters = query.entries.filter { it.value != null }
            .joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return request("GET", if (parameters.isEmpty()) path else "$path?$parameters", null)
    }

    suspend fun post(path: String, body: JSONObject): JSONObject = request("POST", path, body)

    /** The user's ids are taken when the call is made, so a logout meanwhile doesn't change whose call it is. */
    private suspend fun request(method: String, path: String, body: JSONObject?, vendorUserId: String? = PLYManager.storage.vendorUserId,
                                anonymousUserId: String = PLYManager.storage.anonymousUserId): JSONObject = withContext(Dispatchers.IO) {
        val base = baseUrl ?: Fenteno.environment.url?.trimEnd('/')?.also { baseUrl = it }
            ?: throw PLYError.Configuration.also { PLYLogger.e("No backend address: set ${Fenteno.environment.urlProperty}") }
        // Seconds become milliseconds; for example, 7.5 gives 7500. The value is used for both the
        // connect and the read timeout.
        val timeout = (Fenteno.networkTimeOut * 1000).toInt()
        try {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-API-Key", Fenteno.apiKey)
                vendorUserId?.let { connection.setRequestProperty("X-User-Id", it) }
                connection.setRequestProperty("X-Anonymous-Id", anonymousUserId)
                body?.let {
                    connection.doOutput = true
                    connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Error bodies come from errorStream, which may be null. That gives empty text and
                // then an empty JSON object.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object throws JSONException, which passes through
                // without conversion.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                // Any other status becomes Unknown with the body's "message", or for example "HTTP
                // 500" when the body has none.
                when (code) {
                    in 200..299 -> json
                    401 -> throw PLYError.Configuration
                    else -> throw PLYError.Unknown().apply { message = json.optString("message", "HTTP $code") }
                }
            } finally {
                // Runs on every path, including the throwing ones.
                connection.disconnect()
            }
        } catch (e: IOException) {
            PLYLogger.e("$method $path failed: ${e.message}", e)
            // Timeouts and an unreachable host arrive here as IOException.
            throw PLYError.CloudServiceNetworkConnectionFailed
        }
    }
}
