/*
 * Keeps a downward drag distance in the shared dragY state, which the caller can read, and calls
 * onClose when the drag is released far enough.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Swipe down to close while not zoomed: past 220px closes, otherwise snaps back.
suspend fun PointerInputScope.zoomDialogDragGesture(zoomed: MutableState<Boolean>, onClose: () -> Unit, dragY: MutableFloatState) {
    // zoomed is read once, when the function runs, so a zoomed view gets no drag detection. Drag
    // distance never goes below zero: a drag of +150 followed by -200 leaves 0.
    if (!zoomed.value) detectVerticalDragGestures(onDragEnd = { if (dragY.floatValue > 220f) onClose() else dragY.floatValue = 0f }, onDragCancel = { dragY.floatValue = 0f }, onVerticalDrag = { _, d -> dragY.floatValue = (dragY.floatValue + d).coerceAtLeast(0f) })
}
