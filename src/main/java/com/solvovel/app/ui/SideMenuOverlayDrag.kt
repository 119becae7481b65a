/*
 * Closes the side menu overlay when the user drags horizontally.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.sideMenuOverlayDrag() {
    detectHorizontalDragGestures { _, dx ->
        if (dx > 30f) {
            sideMenuOverlayClose()
        }
    }
}

private fun sideMenuOverlayClose() { SideMenu.open = false }
