/*
 * Applies a distance-based shrink and fade to a wheel row through its graphics layer.
 */
package com.solvovel.app.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

// Shrinks and fades the row as `k` grows.
internal class WheelGraphicsLayer(private val k: Float) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // k = 0 leaves the row unchanged; k = 1 gives a scale of 0.86 and an alpha of 0.45.
        graphicsLayer.scaleX = 1f - k * 0.14f
        graphicsLayer.scaleY = 1f - k * 0.14f
        graphicsLayer.alpha = 1f - k * 0.55f
    }
}
