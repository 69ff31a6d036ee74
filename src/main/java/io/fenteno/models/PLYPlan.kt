package io.fenteno.models

import io.fenteno.ext.DistributionType

/** A purchasable plan of a product; store_product_id and basePlanId name it in the store. */
data class PLYPlan(
    val vendorId: String?,
    val productVendorId: String?,
    val name: String?,
    val type: DistributionType,
    val store_product_id: String?,
    val basePlanId: String?,
    val durationDays: Int? = null
)
