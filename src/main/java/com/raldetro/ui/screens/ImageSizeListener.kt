/*
 * Reacts to image loader states. Once the painter reports a positive intrinsic size, it stores
 * that size, derives the display size from it and the container size, and then marks the size as
 * ready. A state with no painter or a zero size changes nothing.
 */
package com.raldetro.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size

class ImageSizeListener(
    private val imageIntrinsicSize: MutableState<Size>,
    private val containerSize: MutableState<Size>,
    private val imageDisplaySize: MutableState<Size>,
    private val isImageSizeReady: MutableState<Boolean>
) : (coil.compose.AsyncImagePainter.State) -> Unit {
    override fun invoke(state: coil.compose.AsyncImagePainter.State) {
        val painter = state.painter
        if (painter != null) {
            val intrinsicSize = painter.intrinsicSize
            if (intrinsicSize.width > 0 && intrinsicSize.height > 0) {
                    // This must be written before the bounds calculation, which reads this state
                    // rather than the local value.
                    writeImageIntrinsicSize(imageIntrinsicSize, Size(intrinsicSize.width, intrinsicSize.height))
                // 计算图片在屏幕上的实际显示尺寸
                val displayedBounds = calculateImageDisplayBounds(imageIntrinsicSize, containerSize)
                // Only the second component of the bounds result is kept as the display size.
                writeImageDisplaySize(imageDisplaySize, displayedBounds.component2())
                // This is set last, so a reader of the flag finds both sizes already stored.
                writeIsImageSizeReady(isImageSizeReady, true)
                    Log.d("PhotoViewer", "Image intrinsic size: ${readImageIntrinsicSize(imageIntrinsicSize).width} x ${readImageIntrinsicSize(imageIntrinsicSize).height}")
                    Log.d("PhotoViewer", "Image display size: ${readImageDisplaySize(imageDisplaySize).width} x ${readImageDisplaySize(imageDisplaySize).height}")
                    Log.d("PhotoViewer", "Container size: ${readContainerSize(containerSize).width} x ${readContainerSize(containerSize).height}")
            }
        }
    }
}
