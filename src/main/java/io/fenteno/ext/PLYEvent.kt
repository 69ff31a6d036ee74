/*
 * Analytics events as a sealed hierarchy: each subclass fixes its name and adds its own fields to
 * the base properties. Those base properties come from process-wide companion state, so every
 * event built at the same moment carries the same content id and plan list. The plan list is
 * guarded by locking on the list itself, both when it is read and when it is cleared.
 */
package io.fenteno.ext

/**
 * An analytics event, sent by PLYEventManager.newEvent to the backend and to Fenteno.eventListener.
 */
sealed class PLYEvent(val name: String) {

    /** The event's properties: the content id of the purchase in progress and the plans shown, if any. */
    open fun properties(): Map<String, Any?> = buildMap {
        // The key is added only when a content id is set.
        contentId?.let { put("content_id", it) }
        // The list is copied under the same lock clearPlans takes, so the event keeps a snapshot.
        // An empty list adds no "plans" key.
        synchronized(plans) { if (plans.isNotEmpty()) put("plans", plans.toList()) }
    }

    class SubscriptionContentUsed : PLYEvent("SUBSCRIPTION_CONTENT_USED")

    class StoreProductFetchFailed(val productId: String?) : PLYEvent("STORE_PRODUCT_FETCH_FAILED") {
        /**
         * Adding a pair keeps "product_id" even when its value is null, so the key is always
         * present.
         */
        override fun properties() = super.properties() + ("product_id" to productId)
    }

    class PresentationViewed(val networkRequestDuration: Long?) : PLYEvent("PRESENTATION_VIEWED") {
        override fun properties() = super.properties() + ("network_request_duration" to networkRequestDuration)
    }

    /** Sent when a paywall session ends, with how long it was open. */
    class PresentationClosed(val presentationId: String?, val durationMs: Long) : PLYEvent("PRESENTATION_CLOSED") {
        /**
         * For presentation "p1" open 1500 ms, this adds presentation_id "p1" and duration_ms 1500
         * to the base properties.
         */
        override fun properties() = super.properties() + mapOf("presentation_id" to presentationId, "duration_ms" to durationMs)
    }

    companion object {
        @JvmStatic
        var contentId: String? = null

        /** Vendor ids of the plans the current paywall shows; the paywall adds them, a refresh clears them. */
        val plans: MutableList<String> = mutableListOf()

        /**
         * Locks the list so a clear cannot interleave with a snapshot being taken in properties.
         */
        fun clearPlans() = synchronized(plans) { plans.clear() }
    }
}
