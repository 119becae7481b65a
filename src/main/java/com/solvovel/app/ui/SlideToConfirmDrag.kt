/*
 * Drives a slide-to-confirm thumb: x holds its offset, kept within 0..maxX, and a release past 85%
 * of maxX confirms.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Example with maxX = 200: the threshold is 170, so releasing at 180 snaps to 200 and confirms,
 * while releasing at 150 resets to 0.
 */
internal suspend fun PointerInputScope.slideToConfirmDrag(
    haptic: HapticFeedback, maxX: Float, onConfirm: () -> Unit,
    scope: CoroutineScope, x: MutableState<Float>
) = detectHorizontalDragGestures(
    // Light haptic tick as the drag begins; full "locked" haptic on success.
    onDragStart = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
    onDragEnd = {
        if (x.value > maxX * 0.85f) {
            // The thumb snaps to the end first, so it shows as fully slid while onConfirm runs.
            x.value = maxX
            haptic.performHapticFeedback(HapticFeedbackType.LongPress) // "locked" confirm
            onConfirm()
            // Launched on the caller's scope so the handler isn't suspended; after 1200 ms the
            // thumb returns to 0 and can be slid again.
            scope.launch { delay(1200); x.value = 0f }
        } else x.value = 0f
    },
    onDragCancel = { x.value = 0f },
    onHorizontalDrag = { change, dragAmount -> change.consume(); x.value = (x.value + dragAmount).coerceIn(0f, maxX) })
