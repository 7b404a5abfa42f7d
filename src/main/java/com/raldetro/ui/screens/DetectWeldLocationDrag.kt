/*
 * Turns a drag on one weld-location marker into a saved position. Drag start records the marker id
 * and zeroes the offset. Each move adds the finger delta, divided by zoom, to that offset. Drag
 * end converts the base position plus the offset into image-relative coordinates for the view
 * model. The caller's states are reset on both end and cancel.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

import com.raldetro.api.WeldLocationItem
import com.raldetro.viewmodel.EquipmentViewModel

/**
 * The final position is the fixed baseContainerPos plus the summed offset. If
 * containerToRelativeCoordinates returns null, no update is sent, but the drag state is still
 * cleared.
 */
internal suspend fun PointerInputScope.detectWeldLocationDrag(
    weldLocation: WeldLocationItem,
    draggingWeldLocationId: MutableState<Int?>,
    dragOffset: MutableState<Offset>,
    dragStartPosition: MutableState<Offset?>,
    baseContainerPos: Offset,
    equipmentViewModel: EquipmentViewModel,
    imageIntrinsicSize: MutableState<Size>,
    containerSize: MutableState<Size>,
    offset: MutableState<Offset>,
    scale: MutableState<Float>
) {
    detectDragGestures(
        onDragStart = { _ ->
            draggingWeldLocationId.value = weldLocation.id
            dragOffset.value = Offset.Zero
            dragStartPosition.value = Offset(
                weldLocation.xCoordinate,
                weldLocation.yCoordinate
            )
        },
        onDragEnd = {
            val finalPos = Offset(
                baseContainerPos.x + dragOffset.value.x,
                baseContainerPos.y + dragOffset.value.y
            )
            containerToRelativeCoordinates(imageIntrinsicSize, containerSize, offset, scale, finalPos.x, finalPos.y)?.let { equipmentViewModel.updateWeldLocation(weldLocation.id, null, it.first, it.second, null) }
            draggingWeldLocationId.value = null
            dragOffset.value = Offset.Zero
            dragStartPosition.value = null
        },
        onDragCancel = {
            draggingWeldLocationId.value = null
            dragOffset.value = Offset.Zero
            dragStartPosition.value = null
        },
        onDrag = { change, dragAmount ->
            if (draggingWeldLocationId.value == weldLocation.id) {
                // Undo the zoom so the marker follows the finger in image space
                val adjustedDrag = Offset(dragAmount.x / scale.value, dragAmount.y / scale.value)
                // Deltas accumulate: moves of (20,0) and (10,0) at scale 2 give an offset of
                // (15,0).
                dragOffset.value += adjustedDrag
                change.consume()
            }
        }
    )
}
