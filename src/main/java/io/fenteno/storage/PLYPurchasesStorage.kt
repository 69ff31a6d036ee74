/*
 * Keeps validated plans as one JSON array string in the SDK preferences, reading and rewriting the
 * whole array on each call, with planFromJson and toJson converting each plan. Also holds JSON
 * helpers shared by storage and model code.
 */
package io.fenteno.storage

import io.fenteno.ext.DistributionType
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans of the purchases validated by the backend, kept in the SDK's preferences so that
 * purchaseHistory() and isPastSubscriber() see them after a restart.
 */
object PLYPurchasesStorage {

    private const val KEY = "purchased_plans"

    private fun preferences() = PLYManager.storage.preferences

    fun purchases(): List<PLYPlan> {
        // Nothing stored yet reads as an empty list.
        val array = JSONArray(preferences().getString(KEY, "[]"))
        return (0 until array.length()).map { planFromJson(array.getJSONObject(it)) }
    }

    /** Adds [plan] once: a plan bought again is not listed twice. */
    fun add(plan: PLYPlan) {
        // A plan with the same vendorId is replaced and the new one goes last: [A, B] plus a new A
        // gives [B, A]. Plans with a null vendorId replace each other.
        val plans = purchases().filter { it.vendorId != plan.vendorId } + plan
        preferences().edit().putString(KEY, JSONArray(plans.map { it.toJson() }).toString()).apply()
    }
}

/** Missing keys and JSON nulls read as null. */
internal fun JSONObject.string(key: String): String? = if (isNull(key)) null else getString(key)

/** A plan as the backend writes it (GET /products, POST /purchases). */
internal fun planFromJson(json: JSONObject) = PLYPlan(
    vendorId = json.string("vendorId"),
    productVendorId = json.string("productVendorId"),
    name = json.string("name"),
    type = runCatching { DistributionType.valueOf(json.optString("type")) }.getOrDefault(DistributionType.UNKNOWN),
    store_product_id = json.string("store_product_id"),
    basePlanId = json.string("basePlanId"),
    durationDays = if (json.isNull("durationDays")) null else json.getInt("durationDays")
)

/**
 * Keys mirror planFromJson so a plan round-trips; org.json drops null values, and string() then
 * reads the missing key back as null.
 */
private fun PLYPlan.toJson() = JSONObject()
    .put("vendorId", vendorId)
    .put("productVendorId", productVendorId)
    .put("name", name)
    .put("type", type.name)
    .put("store_product_id", store_product_id)
    .put("basePlanId", basePlanId)
    .put("durationDays", durationDays)
