/*
 * A swipe-to-confirm bar in which the user drags a round thumb along a pill-shaped track. One
 * state value, progressPx, sets the thumb position, the width of the darker fill and the fading of
 * the label. Releasing the thumb past 80% of its travel snaps it to the end, gives haptic
 * feedback, waits, calls onConfirm and then resets it. A shorter release or a cancelled drag
 * animates the thumb back to the start.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SlideToConfirm(title: String, onConfirm: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Horizontal drag distance of the thumb, in px
    var progressPx by remember { mutableStateOf(0f) }
    // The drag callbacks are not suspending, so this scope runs the animate calls and the delay.
    // The scope is tied to the composable, so its coroutines stop if the composable leaves the
    // composition.
    val scope = rememberCoroutineScope()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(CircleShape)
            .background(Color(0xFF30A46C).copy(alpha = 0.18f))
    ) {
        val thumbSize = 52.dp
        val thumbPx = with(density) { thumbSize.toPx() }
        val trackPx = with(density) { maxWidth.toPx() }
        // The thumb rests 4dp in from the left, so its travel leaves a 4dp margin on each side.
        // For example, a 300dp track with a 52dp thumb gives 240dp of travel. The fill's end
        // padding uses the same sum, so the fill's right edge stays 4dp past the thumb's right
        // edge.
        val maxOffsetPx = trackPx - thumbPx - with(density) { 8.dp.toPx() }

        // Progress fill
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = with(density) { (trackPx - progressPx - thumbPx - 8.dp.toPx()).coerceAtLeast(0f).toDp() })
                .clip(CircleShape)
                .background(Color(0xFF30A46C).copy(alpha = 0.55f))
        )

        // The label's alpha falls from 0.8 at rest to 0.2 at full travel. At half travel it is 0.8
        // − 0.3 = 0.5. coerceAtLeast(1f) keeps the divisor positive when the track is too narrow
        // to leave any travel.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(start = thumbSize),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = (0.8f - progressPx / maxOffsetPx.coerceAtLeast(1f) * 0.6f).coerceIn(0.1f, 0.8f)),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        // offset uses the lambda form, so progressPx is read during layout rather than
        // composition. pointerInput is keyed on maxOffsetPx, so a width change restarts the
        // detector with the new bound.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset { IntOffset((with(density) { 4.dp.toPx() } + progressPx).toInt(), 0) }
                .size(thumbSize)
                .clip(CircleShape)
                .background(Color(0xFF30A46C))
                .pointerInput(maxOffsetPx) {
                    // Each drag step is consumed and clamped to 0..maxOffsetPx, so the thumb never
                    // leaves the track.
                    detectDragGestures(
                        onDragEnd = {
                            if (progressPx >= maxOffsetPx * 0.8f) {
                                // The threshold is 80% of the travel; with 240dp of travel, any
                                // release at 192dp or beyond confirms.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                scope.launch {
                                    // The remaining distance is covered in 150ms, from wherever
                                    // the thumb was released.
                                    animate(
                                        initialValue = progressPx,
                                        targetValue = maxOffsetPx,
                                        animationSpec = tween(150)
                                    ) { value, _ -> progressPx = value }
                                    // The thumb stays at the end for 200ms before the callback
                                    // fires.
                                    delay(200)
                                    onConfirm()
                                    // The reset runs only after onConfirm returns, and it jumps
                                    // straight to 0 with no animation.
                                    progressPx = 0f
                                }
                            } else scope.launch {
                                // A short release slides back to 0 over 300ms.
                                animate(
                                    initialValue = progressPx,
                                    targetValue = 0f,
                                    animationSpec = tween(300)
                                ) { value, _ -> progressPx = value }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag returns to the start in the same way as a short
                                // release.
                                animate(
                                    initialValue = progressPx,
                                    targetValue = 0f,
                                    animationSpec = tween(300)
                                ) { value, _ -> progressPx = value }
                            }
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            progressPx = (progressPx + drag.x).coerceIn(0f, maxOffsetPx)
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Text("»", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
