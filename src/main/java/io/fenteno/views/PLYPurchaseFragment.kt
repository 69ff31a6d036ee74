/*
 * Builds its screen in code. An empty vertical list in a ScrollView is returned at once and filled
 * when the subscriptions request answers, with a row per subscription or one message row.
 * Subclasses supply only the text size.
 */
@file:Suppress("DEPRECATION") // android.app.Fragment: the plainest fragment any Activity can host

package io.fenteno.views

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYSubscriptionData

import java.text.DateFormat

/**
 * Base of the SDK's subscription screens, a platform Fragment that any Activity can host. It lists
 * the user's active subscriptions from the backend; tapping one shows how to cancel it.
 */
abstract class PLYPurchaseFragment : Fragment() {

    /** Row text size in sp. */
    protected abstract val textSize: Float

    /**
     * invalidateCache asks for fresh data each time the view is made; the isAdded checks skip the
     * answer once the fragment is no longer attached and has no context.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        Fenteno.userSubscriptions(
            invalidateCache = true,
            onSuccess = { subscriptions -> if (isAdded) show(list, subscriptions) },
            onError = { error -> if (isAdded) list.addView(row(error.message ?: context.plyString(R.string.ply_in_app_unknown_error))) }
        )
        return ScrollView(inflater.context).apply { addView(list) }
    }

    private fun show(list: LinearLayout, subscriptions: List<PLYSubscriptionData>) {
        // An empty list gets one message row, and the loop below adds nothing.
        if (subscriptions.isEmpty()) list.addView(row(context.plyString(R.string.ply_subscriptions_empty)))
        subscriptions.forEach { subscription ->
            val name = subscription.plan?.name ?: subscription.plan?.vendorId ?: subscription.purchaseToken
            // The expiry date uses the default locale's date format; without one, only the name is
            // shown.
            val text = subscription.expiresAt?.let {
                String.format(context.plyString(R.string.ply_subscriptions_expires), name, DateFormat.getDateInstance().format(it))
            } ?: name
            list.addView(row(text).apply {
                // Rows take focus so that a TV remote can reach them.
                isFocusable = true
                // Every row opens the same cancellation instructions, whichever subscription it
                // shows.
                setOnClickListener { Fenteno.displaySubscriptionCancellationInstruction(activity) }
            })
        }
    }

    private fun row(text: String) = TextView(context).apply {
        this.text = text
        // TextView.setTextSize takes sp here.
        textSize = this@PLYPurchaseFragment.textSize
        // 16 dp in pixels, e.g. 32 at density 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }
}
