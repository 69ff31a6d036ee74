package io.fenteno.models

/** A promotional offer of a plan; storeOfferId names it in the store. */
data class PLYPromoOffer(val vendorId: String?, val storeOfferId: String?)
