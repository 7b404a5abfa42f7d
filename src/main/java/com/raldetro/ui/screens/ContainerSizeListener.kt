/*
 * Adapts a whole-pixel size callback into the float Size kept as the container size state.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

class ContainerSizeListener(private val containerSize: MutableState<Size>) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Pixel counts convert directly, e.g. 1080x1920 becomes Size(1080f, 1920f).
        writeContainerSize(containerSize, Size(size.width.toFloat(), size.height.toFloat()))
    }
}
