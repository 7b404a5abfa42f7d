package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Maps a tap to image-relative coordinates, stores them as the pending mark
 * and opens the weld number dialog; taps outside the image are ignored.
 */
internal fun TapMarkHandler(
    imageIntrinsicSize: MutableState<Size>,
    containerSize: MutableState<Size>,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    tempMarkPosition: MutableState<Pair<Float, Float>?>,
    recordedCoordinates: MutableState<Pair<Float, Float>?>,
    showWeldNumberDialog: MutableState<Boolean>
): (Offset) -> Unit = { tapOffset ->
    val relativeCoords = containerToRelativeCoordinates(
        imageIntrinsicSize, containerSize, offset, scale,
        tapOffset.x, tapOffset.y
    )
    if (relativeCoords != null) {
        // A null result leaves every state unchanged.
        val (relativeX, relativeY) = relativeCoords
        tempMarkPosition.value = Pair(relativeX, relativeY)
        // The same pair goes to both states.
        recordedCoordinates.value = Pair(relativeX, relativeY)
        // Set last, so the dialog opens only after both coordinate states already hold this tap.
        showWeldNumberDialog.value = true
    }
}
