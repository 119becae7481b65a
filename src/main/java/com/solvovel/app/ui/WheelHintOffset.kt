/*
 * Computes the horizontal pixel offset for a wheel row: the current drag distance, plus a fixed
 * hint shift given in dp when on is true.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

internal class WheelHintOffset(
    private val on: Boolean,
    private val density: Density,
    private val dragXState: MutableState<Float>,
    private val hintX: Float,
) : (Density) -> IntOffset {
    /**
     * The offset uses the stored density, not the argument, and the y offset is always 0; for
     * example, hintX 10 at density 2 adds 20 px.
     */
    override fun invoke(layoutDensity: Density): IntOffset = IntOffset(
        (dragXState.value + if (on) density.run { hintX.dp.toPx() } else 0f).toInt(),
        0,
    )
}
