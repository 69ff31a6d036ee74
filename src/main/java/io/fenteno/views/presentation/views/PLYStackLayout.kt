/*
 * Caps a LinearLayout's size by rewriting the measure specs passed to LinearLayout.onMeasure,
 * while the minimums go through the standard minimumWidth and minimumHeight. The values from
 * setParams apply on the next measure pass.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.widget.LinearLayout

/**
 * A LinearLayout kept within a minimum and maximum size in px (0 or less: no limit).
 */
class PLYStackLayout(context: Context) : LinearLayout(context) {

    private var maxW = 0
    private var maxH = 0

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        minimumWidth = minWidth.coerceAtLeast(0)
        minimumHeight = minHeight.coerceAtLeast(0)
        maxW = maxWidth
        maxH = maxHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(capped(widthMeasureSpec, maxW), capped(heightMeasureSpec, maxH))
    }

    private fun capped(spec: Int, max: Int): Int {
        if (max <= 0) return spec
        val size = MeasureSpec.getSize(spec)
        return when (MeasureSpec.getMode(spec)) {
            // With no parent limit the cap becomes an AT_MOST bound, so max 300 allows anything up
            // to 300px; EXACTLY and AT_MOST keep their mode but shrink to the cap, so EXACTLY 500
            // with max 300 becomes EXACTLY 300.
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(minOf(size, max), MeasureSpec.getMode(spec))
        }
    }
}
