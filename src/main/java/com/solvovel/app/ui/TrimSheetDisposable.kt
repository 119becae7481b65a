/*
 * Returns an effect result that stops PreviewPlayer when its effect is disposed.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult

fun trimSheetDisposable(): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() = PreviewPlayer.stop()
}
