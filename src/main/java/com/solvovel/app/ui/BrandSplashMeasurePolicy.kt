/*
 * Places two measured children side by side and keeps the pair centred as the reveal progress in
 * online grows from 0 to 1. The row takes the full max width and the taller child's height.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class BrandSplashMeasurePolicy(
    private val online: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Removing the width bound lets each word keep its natural width.
        val loose = constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity, minHeight = 0)
        // Requires at least two children, otherwise indexing throws.
        val pdd = measurables[0].measure(loose)
        val onl = measurables[1].measure(loose)
        val w = constraints.maxWidth
        val h = maxOf(pdd.height, onl.height)
        return layout(w, h) {
            // Centre the first word, then shift it left by half of the revealed second word
            val startPdd = (w - pdd.width) / 2 - ((onl.width * online.value) / 2f).toInt()
            // Example: w=1000, pdd width 200, onl width 300 and progress 1 give startPdd
            // 400-150=250, so the pair spans 250 to 750.
            onl.placeRelative(x = startPdd + pdd.width, y = 0)
            pdd.placeRelative(x = startPdd, y = 0)
        }
    }
}
