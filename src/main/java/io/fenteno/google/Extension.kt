/*
 * Translates between Google Play Billing types and the library's own models: distribution types
 * become billing product types, purchase states become library purchase states, and billing
 * response codes become library errors. It also picks the product details that match a plan. Every
 * function is a stateless extension; only the unknown-error branch reads a context from PLYManager
 * for a localized message.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

import java.util.Locale

/**
 * Consumable and non-consumable both map to INAPP, and every other distribution type is treated as
 * a subscription.
 */
fun DistributionType.productType(): String {
    return when (this) {
        DistributionType.CONSUMABLE -> BillingClient.ProductType.INAPP
        DistributionType.NON_CONSUMABLE -> BillingClient.ProductType.INAPP
        else -> BillingClient.ProductType.SUBS
    }
}

/**
 * Only PURCHASED and PENDING carry over, and any other billing state becomes UNKNOWN.
 */
internal fun Purchase.toPLYPurchaseState(): PLYPurchaseState {
    return when (purchaseState) {
        Purchase.PurchaseState.PURCHASED -> PLYPurchaseState.PURCHASED
        Purchase.PurchaseState.PENDING -> PLYPurchaseState.PENDING
        else -> PLYPurchaseState.UNKNOWN
    }
}

/**
 * The first pass requires both the product id and one of the product's subscription offer base
 * plan ids to match. It skips products with no offers. If nothing matches, a second pass returns
 * the first product whose id alone matches. For example, a product whose only offer has base plan
 * "monthly" is missed by a plan asking for "yearly" in the first pass, but it is still returned by
 * id.
 */
internal fun List<ProductDetails>.findProductForPlan(plan: PLYPlan): ProductDetails? {
    var productDetail: ProductDetails? = null
    outer@ for (product in this) {
        if (product.subscriptionOfferDetails.isNullOrEmpty()) continue

        for (subscriptionOffer in product.subscriptionOfferDetails!!) {

            if (subscriptionOffer.basePlanId == plan.basePlanId
                && product.productId == plan.store_product_id
            ) {
                productDetail = product
                // The labeled break leaves both loops, so the first product in list order wins.
                break@outer
            }
        }
    }

    if (productDetail == null) {
        // this block is for the following cases:
        // the case it s a consumable or non consumables
        // the case the subscription does not have a basePlanId
        return this.find { it.productId == plan.store_product_id }
    }

    return productDetail
}

fun State.Error.toPLYError(): PLYError {
    return when (errorCode) {
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> PLYError.BillingUnavailable
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> PLYError.StoreProductNotAvailable
        BillingClient.BillingResponseCode.USER_CANCELED -> PLYError.PaymentCancelled
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> PLYError.GoogleDeveloperError
        BillingClient.BillingResponseCode.ERROR -> PLYError.GoogleError
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> PLYError.CloudServiceNetworkConnectionFailed
        // Timeout, disconnected and unavailable service codes all collapse into the same network
        // error.
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> PLYError.CloudServiceNetworkConnectionFailed
        else -> {
            // Other non handled errors
            val unknownError = PLYError.Unknown()
            // Keeps the Unknown error's own message when it is non-empty, otherwise falls back to
            // the localized string, which is only available when a context exists.
            val errorMessage = unknownError.message.takeUnless { it.isNullOrEmpty() }
                ?: PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_unknown_error)
            // Appends the numeric code on a new line; for example, code 99 yields
            // "<message>\nError Code: 99".
            unknownError.message = String.format(Locale.US, "%s\nError Code: %d", errorMessage, errorCode)
            unknownError
        }
    }
}
