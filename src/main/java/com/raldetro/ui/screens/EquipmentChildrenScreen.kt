/*
 * Shows the children of one equipment by handing the parent's id to EquipmentTreeScreen, keeping
 * only the tree state's equipments whose parent is that id, and passing that list and the
 * expanded-item state on to EquipmentChildrenLazyListContent.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.raldetro.models.Equipment

/**
 * 某设备的子设备列表，新增的设备挂在该设备下并属于同一机组
 */
@Composable
fun EquipmentChildrenScreen(
    navController: NavController,
    unitId: Int,
    unitName: String,
    parentEquipmentId: Int,
    parentEquipmentName: String
) {
    val currentEquipments = remember { mutableStateOf<List<Equipment>>(emptyList()) }
    val expandedEquipmentId = remember { mutableStateOf<Int?>(null) }
    EquipmentTreeScreen(navController, parentEquipmentName, unitId, parentEquipmentId) { state, showEditDialog, showDeleteDialog ->
        currentEquipments.value = state.equipments.filter { it.parent == parentEquipmentId }
        EquipmentChildrenLazyListContent(
            currentEquipments, state, unitId, expandedEquipmentId, unitName, parentEquipmentName,
            navController, showEditDialog, showDeleteDialog
        )
    }
}
