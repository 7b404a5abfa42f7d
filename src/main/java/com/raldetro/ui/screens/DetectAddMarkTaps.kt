/*
 * Installs tap detection for placing a new mark. It runs only while adding mode is on and the
 * displayed image size is positive, and sends each tap to TapMarkHandler along with the size, pan,
 * zoom, mark and dialog states.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectAddMarkTaps(
    isAddingMode: MutableState<Boolean>,
    imageDisplaySize: MutableState<Size>,
    imageIntrinsicSize: MutableState<Size>,
    containerSize: MutableState<Size>,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    tempMarkPosition: MutableState<Pair<Float, Float>?>,
    recordedCoordinates: MutableState<Pair<Float, Float>?>,
    showWeldNumberDialog: MutableState<Boolean>
) {
    // 添加标记模式：检测点击事件
    if (readIsAddingMode(isAddingMode) && readImageDisplaySize(imageDisplaySize).width > 0 && readImageDisplaySize(imageDisplaySize).height > 0) {
        detectTapGestures(
            onTap = TapMarkHandler(imageIntrinsicSize, containerSize, offset, scale, tempMarkPosition, recordedCoordinates, showWeldNumberDialog)
        )
    }
}
