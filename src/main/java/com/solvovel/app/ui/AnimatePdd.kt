/*
 * Waits 50 ms, then animates the value to 1 over 300 ms with fast-out-slow-in easing; it returns
 * once the animation ends.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animatePdd(pdd: Animatable<Float, AnimationVector1D>) {
    delay(50L)
    pdd.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
}
