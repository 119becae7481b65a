/*
 * Waits 400 ms, then animates the value to 1 over 450 ms.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateOnline(online: Animatable<Float, AnimationVector1D>) {
    delay(400L)
    // The control points mirror each other, so the motion eases in and out symmetrically.
    online.animateTo(1f, tween(450, easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)))
}
