/*
 * When the effect leaves composition, clears FLAG_SECURE from the window. A null window makes
 * disposal do nothing.
 */
package com.solvovel.app.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
