/*
 * Gathers the SDK's errors in one sealed Exception hierarchy, so callers can match every case with
 * when. Each fixed case is a singleton with a set message, and Unknown wraps any other exception.
 */
package io.fenteno.models

/**
 * The SDK's errors, given to every error callback.
 */
sealed class PLYError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /** Refused API key, or no API key / backend address set. */
    object Configuration : PLYError("Fenteno is not configured: check the API key and the backend address")
    object BillingUnavailable : PLYError("Billing is unavailable on this device")
    object StoreProductNotAvailable : PLYError("The product is not available in the store")
    object PaymentCancelled : PLYError("The payment was cancelled")
    object GoogleDeveloperError : PLYError("Google Play refused the request (developer error)")
    object GoogleError : PLYError("Google Play reported an error")
    /** The backend could not be reached or did not answer in Fenteno.networkTimeOut seconds. */
    object CloudServiceNetworkConnectionFailed : PLYError("The connection to the backend failed")

    /**
     * message mirrors the wrapped exception's message and is null when no exception is given.
     */
    class Unknown(e: Exception? = null) : PLYError(e?.message, e) {
        override var message: String? = e?.message
    }
}
