/*
 * A product as a vendor id and name, with its purchasable plans.
 */
package io.fenteno.models

data class PLYProduct(val vendorId: String?, val name: String?, val plans: List<PLYPlan>)
