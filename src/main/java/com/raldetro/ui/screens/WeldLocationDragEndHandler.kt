/*
 * Commits a finished weld location drag that was begun by WeldLocationDragStartHandler. If this
 * location is the one being dragged, its final container position is converted to image-relative
 * coordinates, sent to the view model, and the shared drag state is reset.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.raldetro.api.WeldLocationItem
import com.raldetro.viewmodel.EquipmentViewModel

class WeldLocationDragEndHandler(
    private val weldLocation: WeldLocationItem,
    private val baseContainerPos: Offset,
    private val equipmentViewModel: EquipmentViewModel,
    private val draggingWeldLocationId: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val imageIntrinsicSize: MutableState<Size>,
    private val containerSize: MutableState<Size>,
    private val offset: MutableState<Offset>,
    private val scale: MutableState<Float>,
    private val dragStartPosition: MutableState<Offset?>
) : () -> Unit {
    override fun invoke() {
        // On an id mismatch, nothing is saved or reset.
        if (readDraggingWeldLocationId(draggingWeldLocationId) == weldLocation.id) {
            // The final position is the base position plus the accumulated offset, e.g. base (100,
            // 50) with offset (20, -10) gives (120, 40).
            val finalContainerX = baseContainerPos.x + readDragOffset(dragOffset).x
            val finalContainerY = baseContainerPos.y + readDragOffset(dragOffset).y
            val finalRelCoords = containerToRelativeCoordinates(imageIntrinsicSize, containerSize, offset, scale, finalContainerX, finalContainerY)
            // A null conversion skips the update, but the drag is still cleared below.
            if (finalRelCoords != null) {
                equipmentViewModel.updateWeldLocation(
                    weldLocationId = weldLocation.id,
                    weldNumber = null,
                    xCoordinate = finalRelCoords.first,
                    yCoordinate = finalRelCoords.second,
                    componentId = null
                )
            }
            // The reset runs whether or not the coordinates were saved.
            writeDraggingWeldLocationId(draggingWeldLocationId, null)
            writeDragOffset(dragOffset, Offset.Zero)
            writeDragStartPosition(dragStartPosition, null)
        }
    }
}
