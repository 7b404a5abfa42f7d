/*
 * Converts between touch positions in the photo container and positions relative to the photo, for
 * an image shown with Fit scaling and then zoomed and panned around the container centre.
 * calculateImageDisplayBounds finds where the fitted image sits. The two conversions build on it
 * and undo each other, so a mark stored as fractions redraws at the point that was tapped. The
 * read and write helpers only get or set a MutableState value.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import com.raldetro.api.WeldLocationItem

// 照片查看器的状态读写
internal fun readIsAddingMode(state: MutableState<Boolean>) = state.value
internal fun readImageDisplaySize(state: MutableState<Size>) = state.value
internal fun readImageIntrinsicSize(state: MutableState<Size>) = state.value
internal fun readContainerSize(state: MutableState<Size>) = state.value
internal fun readDragOffset(state: MutableState<Offset>) = state.value
internal fun readDraggingWeldLocationId(state: MutableState<Int?>) = state.value
internal fun writeImageDisplaySize(state: MutableState<Size>, value: Size) { state.value = value }
internal fun writeImageIntrinsicSize(state: MutableState<Size>, value: Size) { state.value = value }
internal fun writeContainerSize(state: MutableState<Size>, value: Size) { state.value = value }
internal fun writeIsImageSizeReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
internal fun writeDragStartPosition(state: MutableState<Offset?>, value: Offset?) { state.value = value }
internal fun writeDraggingWeldLocationId(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun writeEditingWeldLocation(state: MutableState<WeldLocationItem?>, value: WeldLocationItem?) { state.value = value }

/**
 * 图片按 Fit 方式显示在容器中时的左上角位置和显示尺寸
 */
internal fun calculateImageDisplayBounds(imageIntrinsicSize: MutableState<Size>, containerSize: MutableState<Size>): Pair<Offset, Size> {
    val image = readImageIntrinsicSize(imageIntrinsicSize)
    val container = readContainerSize(containerSize)
    // An unloaded image has zero size; returning empty bounds avoids dividing by zero, and
    // containerToRelativeCoordinates treats those bounds as no hit.
    if (image.width <= 0f || image.height <= 0f) return Pair(Offset.Zero, Size.Zero)
    // The smaller ratio keeps the whole image visible: a 2000x1000 image in a 1000x800 container
    // gives ratios 0.5 and 0.8, so fit is 0.5 and the image is shown at 1000x500.
    val fit = minOf(container.width / image.width, container.height / image.height)
    val display = Size(image.width * fit, image.height * fit)
    // The leftover space is split evenly on both sides; in that example the top-left is (0, 150).
    return Pair(Offset((container.width - display.width) / 2, (container.height - display.height) / 2), display)
}

/**
 * 容器坐标（已缩放、平移）转为图片上的相对坐标（0~1）；落在图片外时返回 null
 */
internal fun containerToRelativeCoordinates(
    imageIntrinsicSize: MutableState<Size>,
    containerSize: MutableState<Size>,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    x: Float,
    y: Float
): Pair<Float, Float>? {
    val (topLeft, display) = calculateImageDisplayBounds(imageIntrinsicSize, containerSize)
    if (display.width <= 0f || display.height <= 0f) return null
    val center = readContainerSize(containerSize).center
    // 撤销以容器中心为原点的缩放和平移
    val contentX = (x - center.x - offset.value.x) / scale.value + center.x
    val contentY = (y - center.y - offset.value.y) / scale.value + center.y
    val relativeX = (contentX - topLeft.x) / display.width
    val relativeY = (contentY - topLeft.y) / display.height
    // Taps on the letterbox bars fall outside 0..1 and yield null; in the example a contentY of
    // 100 lies above the image's top edge at 150.
    return if (relativeX in 0f..1f && relativeY in 0f..1f) Pair(relativeX, relativeY) else null
}

/**
 * 图片上的相对坐标转为容器坐标，与 [containerToRelativeCoordinates] 互逆
 */
internal fun relativeToContainerCoordinates(
    imageIntrinsicSize: MutableState<Size>,
    containerSize: MutableState<Size>,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    relativeX: Float,
    relativeY: Float
): Offset {
    val (topLeft, display) = calculateImageDisplayBounds(imageIntrinsicSize, containerSize)
    val center = readContainerSize(containerSize).center
    // Applies the forward transform: relativeX 0.6 gives 0 + 600 = 600, then (600 - 500) * 2 + 500
    // = 700, the tap it came from; with zero bounds every point maps to the same spot.
    return Offset(
        (topLeft.x + relativeX * display.width - center.x) * scale.value + center.x + offset.value.x,
        (topLeft.y + relativeY * display.height - center.y) * scale.value + center.y + offset.value.y
    )
}
