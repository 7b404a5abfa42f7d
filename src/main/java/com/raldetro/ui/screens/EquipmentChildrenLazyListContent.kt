/*
 * Turns a list of child equipment into LazyColumn rows, each a swipeable item whose callbacks
 * either write into shared MutableState holders or navigate by route. The instance is itself a
 * LazyListScope function, so the screen can pass it as list content, and each call reads the
 * current list, expanded id and tree state. Edit and delete only set dialog state, and the caller
 * shows the dialogs.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.raldetro.models.Equipment
import com.raldetro.viewmodel.EquipmentTreeState
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** [EquipmentChildrenScreen] 中 LazyColumn 的 items content */
internal class EquipmentChildrenLazyListContent(
    private val currentEquipments: MutableState<List<Equipment>>,
    private val state: EquipmentTreeState,
    private val unitId: Int,
    private val expandedEquipmentId: MutableState<Int?>,
    private val unitName: String,
    private val parentEquipmentName: String,
    private val navController: NavController,
    private val showEditDialog: MutableState<Equipment?>,
    private val showDeleteDialog: MutableState<Equipment?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Requires state to be EquipmentTreeState.Success, or the cast throws. An item has
        // children when any equipment in the full tree has it as parent within the same unitId,
        // and this decides between drilling down and opening details.
        lazyColumn.items(currentEquipments.value) { equipment ->
            val hasChildren = (state as EquipmentTreeState.Success).equipments.any { it.parent == equipment.id && it.unit == unitId }

            // Expansion is held as a single id, so expanding one row replaces the previous one,
            // and collapsing sets it back to null.
            SwipeableEquipmentItem(
                equipment,
                expandedEquipmentId.value == equipment.id,
                { isExpanded ->
                    expandedEquipmentId.value = if (isExpanded) equipment.id else null
                },
                onClick = {
                    if (hasChildren) {
                        // URLEncoder form-encodes, so a name "Pump A" becomes "Pump+A" here, while
                        // Uri.encode in the routes below gives "Pump%20A".
                        val encodedUnitName = URLEncoder.encode(unitName, StandardCharsets.UTF_8.toString())
                        val encodedParentEquipmentName = URLEncoder.encode(parentEquipmentName, StandardCharsets.UTF_8.toString())
                        val encodedEquipmentName = URLEncoder.encode(equipment.name, StandardCharsets.UTF_8.toString())
                        // Drilling down reuses the children route, with this equipment as the new
                        // parent.
                        navController.navigate("equipment_children/$unitId/$encodedUnitName/${equipment.id}/$encodedEquipmentName")
                    } else {
                        navController.navigate("equipment_detail/${equipment.id}/${Uri.encode(equipment.name)}")
                    }
                },
                onEdit = { showEditDialog.value = equipment },
                onDelete = { showDeleteDialog.value = equipment },
                onEquipmentSpecValues = { navController.navigate("equipment_spec_values_list/${equipment.id}/${Uri.encode(equipment.name)}") },
                onSystemPerformanceRadar = { navController.navigate("equipment_spec_values_list/${equipment.id}/${Uri.encode(equipment.name)}") },
                on2DPhotoViewer = { navController.navigate("equipment_2d_photos/${equipment.id}/${Uri.encode(equipment.name)}") },
                on3DViewer = { navController.navigate("equipment_3d_viewer/${equipment.id}/${Uri.encode(equipment.name)}") },
                onComponentSettings = { navController.navigate("equipment_component_settings/${equipment.id}/${Uri.encode(equipment.name)}") }
            )
        }
    }
}
