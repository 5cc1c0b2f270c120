/*
 * Graphics-layer block that copies the current pulse scale and alpha states onto the layer each
 * time it is applied.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PulseGraphicsLayerAction(
    private val pulseScale: State<Float>,
    private val pulseAlpha: State<Float>
) : GraphicsLayerScope.() -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Using one value for both axes keeps the scaling uniform.
        graphicsLayer.scaleX = pulseScale.value
        graphicsLayer.scaleY = pulseScale.value
        graphicsLayer.alpha = pulseAlpha.value
    }
}
