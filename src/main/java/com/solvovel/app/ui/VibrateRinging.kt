/*
 * Repeats a ringing vibration pattern until the calling coroutine is cancelled.
 */
package com.solvovel.app.ui

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.delay

internal suspend fun vibrateRinging(vibrator: Vibrator?) {
    while (true) {
        runCatching {
            // API 26 and later take a VibrationEffect; a null vibrator makes the loop only wait.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator?.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vibrator?.vibrate(600)
        }
        // The vibration runs for 600 ms and the next one starts 1600 ms later, which leaves about
        // 1000 ms of silence.
        delay(1600)
    }
}
