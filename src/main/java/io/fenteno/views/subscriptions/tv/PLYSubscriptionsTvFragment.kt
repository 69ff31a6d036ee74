/*
 * TV variant of PLYPurchaseFragment; its only change is the larger 24f textSize.
 */
package io.fenteno.views.subscriptions.tv

import io.fenteno.views.PLYPurchaseFragment

/** The user's subscriptions on TV, in text readable from the couch. */
class PLYSubscriptionsTvFragment : PLYPurchaseFragment() {
    override val textSize = 24f
}
