/*
 * Writes shared scale, offset and zoomed state from pinch and pan gestures. The drag gesture reads
 * the zoomed flag to decide whether swipe-to-close runs.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinch zoom between 1x and 5x; panning only applies while zoomed in.
suspend fun PointerInputScope.zoomDialogTransformGesture(scale: MutableFloatState, offset: MutableState<Offset>, zoomed: MutableState<Boolean>) {
    // Scale 4 with a zoom factor of 1.5 gives 6, which is clamped to 5. Shrinking back to 1 resets
    // the offset to zero and clears zoomed.
    detectTransformGestures { _, pan, gz, _ -> scale.floatValue = (scale.floatValue * gz).coerceIn(1f, 5f); offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero; zoomed.value = scale.floatValue > 1f }
}
