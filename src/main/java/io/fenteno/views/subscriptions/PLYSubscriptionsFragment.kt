/*
 * Phone and tablet variant of PLYPurchaseFragment; it changes only textSize.
 */
package io.fenteno.views.subscriptions

import io.fenteno.views.PLYPurchaseFragment

/** The user's subscriptions on phones and tablets. */
class PLYSubscriptionsFragment : PLYPurchaseFragment() {
    override val textSize = 16f
}
