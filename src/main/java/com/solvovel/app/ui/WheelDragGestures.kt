/*
 * Turns horizontal swipes on a category row into save or unsave calls, keeping the live drag
 * distance in dragXState, a shared state that offset code such as WheelHintOffset can read.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.solvovel.app.data.CategoryInfo

// Dragging past the threshold to the left saves the category, to the right unsaves it.
internal suspend fun PointerInputScope.wheelDragGestures(
    setSaved: (String, Boolean) -> Unit,
    c: CategoryInfo,
    dragXState: MutableState<Float>,
) {
    // The drag is clamped to ±90 dp and reset to 0 when it ends or is cancelled. Ending at -70 dp
    // calls setSaved(slug, true); ending between -60 and 60 dp calls nothing.
    detectHorizontalDragGestures(
        onDragEnd = {
            val threshold = 60.dp.toPx()
            if (dragXState.value < -threshold) setSaved(c.slug, true)
            if (dragXState.value > threshold) setSaved(c.slug, false)
            dragXState.value = 0f
        },
        onDragCancel = { dragXState.value = 0f },
        onHorizontalDrag = { _, f ->
            dragXState.value = (dragXState.value + f).coerceIn(-90.dp.toPx(), 90.dp.toPx())
        },
    )
}
