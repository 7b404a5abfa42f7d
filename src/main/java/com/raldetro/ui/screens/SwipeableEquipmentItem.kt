/*
 * Renders one equipment card that can be dragged horizontally over a row of edit and delete
 * buttons, with an overflow menu of feature actions, plus a LazyListScope extension that lists
 * child equipment with it. The card keeps its own offset, drag-start offset and menu flag. The
 * parent owns which item is expanded through isExpanded and onExpandedChange, and a false
 * isExpanded snaps the card back to 0. Drag start, update and end are handled by helper objects
 * that share offsetX, the 112dp left limit and the 80dp right-swipe threshold.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.raldetro.models.Equipment
import kotlin.math.roundToInt

/**
 * 设备卡片：左滑露出编辑/删除，右滑或点更多按钮打开功能菜单（规格值、2D照片、3D模型、部件设置）
 */
@Composable
internal fun SwipeableEquipmentItem(
    equipment: Equipment,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onEquipmentSpecValues: () -> Unit,
    onSystemPerformanceRadar: () -> Unit = SwipeableEquipmentItemRadarNoOp,
    on2DPhotoViewer: () -> Unit = SwipeableEquipmentItem2DPhotosNoOp,
    on3DViewer: () -> Unit = SwipeableEquipmentItem3DViewerNoOp,
    onComponentSettings: () -> Unit = SwipeableEquipmentItemComponentSettingsNoOp
) {
    // Density converts the dp limits into the pixel units that drag deltas use.
    val density = LocalDensity.current
    // This is the left limit in pixels; for example, 112dp at density 2.625 is 294px.
    val maxOffsetLeftPx = with(density) { 112.dp.toPx() }
    // This value stays in dp and is passed to the drag handlers together with density, unlike the
    // left limit, which is already in pixels.
    val rightSwipeThreshold = 80.dp
    // offsetX is in pixels, and 0 means the card fully covers the action buttons.
    val offsetX = remember { mutableStateOf(0f) }
    // This state is shared with the drag-start handler.
    val dragStartOffset = remember { mutableStateOf(0f) }
    val showMenu = remember { mutableStateOf(false) }

    // 其他设备展开时收起本项
    LaunchedEffect(isExpanded) {
        // Only collapsing is handled here; a true value leaves the offset alone.
        if (!isExpanded) offsetX.value = 0f
    }

    // The Box stacks the action row beneath the Card. matchParentSize gives the row the card's
    // height without affecting the Box's own size.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.matchParentSize().padding(end = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each action button first runs its reset helper with onExpandedChange and offsetX,
            // then calls the parent's callback.
            IconButton(onClick = { SwipeableEquipmentItemResetOnEdit(onExpandedChange, offsetX); onEdit() }) {
                Icon(Icons.Default.Edit, contentDescription = "编辑")
            }
            IconButton(onClick = { SwipeableEquipmentItemResetOnDelete(onExpandedChange, offsetX); onDelete() }) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
        // While the card is expanded, a tap runs the reset helper instead of onClick, so the first
        // tap on a swiped card does not open details.
        Card(
            onClick = { if (isExpanded) SwipeableEquipmentItemResetOnCardClick(onExpandedChange, offsetX) else onClick() },
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // pointerInput(Unit) starts the detector once and never restarts it. The
                    // handler objects therefore keep the density, limits and callbacks from the
                    // first composition, although reads through the MutableStates still see
                    // current values.
                    detectHorizontalDragGestures(
                        onDragStart = SwipeableEquipmentItemDragStart(offsetX, dragStartOffset),
                        onDragEnd = SwipeableEquipmentItemDragEnd(
                            density, SwipeableEquipmentItemShowMenu(showMenu), onExpandedChange,
                            maxOffsetLeftPx, rightSwipeThreshold, offsetX
                        ),
                        onHorizontalDrag = SwipeableEquipmentItemDragUpdate(density, maxOffsetLeftPx, rightSwipeThreshold, offsetX)
                    )
                }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // categoryName may be null, and getEquipmentIcon receives it as it is.
                Icon(
                    imageVector = getEquipmentIcon(equipment.categoryName),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(equipment.name, style = MaterialTheme.typography.titleMedium)
                    // The code line appears only when the code is neither null nor blank.
                    if (!equipment.code.isNullOrBlank()) {
                        Text("编号: " + equipment.code, style = MaterialTheme.typography.bodySmall)
                    }
                    equipment.categoryName?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // This Box anchors the DropdownMenu to the more button.
                Box {
                    IconButton(onClick = SwipeableEquipmentItemShowMenu(showMenu)) {
                        Icon(Icons.Default.MoreVert, contentDescription = "更多")
                    }
                    // Visibility comes from showMenu, which both the more button and the drag-end
                    // helper receive.
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = SwipeableEquipmentItemHideMenu(showMenu)) {
                        // Each menu item's action is built from its callback together with
                        // showMenu.
                        DropdownMenuItem(text = { Text("规格值") }, onClick = SwipeableEquipmentItemClick(onEquipmentSpecValues, showMenu))
                        DropdownMenuItem(text = { Text("系统性能雷达") }, onClick = SwipeableEquipmentItemClick(onSystemPerformanceRadar, showMenu))
                        // The 2D photo, 3D viewer and component-settings entries are added by
                        // SwipeableEquipmentMenu.
                        SwipeableEquipmentMenu(on2DPhotoViewer, on3DViewer, onComponentSettings, showMenu)
                    }
                }
            }
        }
    }
}

/**
 * [EquipmentDetailScreen] 的子设备列表：点击进入子设备详情，菜单打开各功能页面
 */
internal fun LazyListScope.EquipmentChildItems(
    equipments: MutableState<List<Equipment>>,
    expandedId: MutableState<Int?>,
    navController: NavController,
    onEditClick: (Equipment) -> Unit,
    onDeleteClick: (Equipment) -> Unit
) {
    // Items are keyed by equipment id, and expandedId holds a single id, so at most one child
    // counts as expanded. Uri.encode percent-encodes the name for the route, so "A/B" becomes
    // "A%2FB" and stays within one segment.
    items(equipments.value, key = { it.id }) { equipment ->
        SwipeableEquipmentItem(
            equipment,
            expandedId.value == equipment.id,
            EquipmentExpandedChange(equipment, expandedId),
            onClick = { navController.navigate("equipment_detail/${equipment.id}/${Uri.encode(equipment.name)}") },
            onEdit = { onEditClick(equipment) },
            onDelete = { onDeleteClick(equipment) },
            onEquipmentSpecValues = EquipmentSpecValuesClick(navController, equipment),
            onSystemPerformanceRadar = EquipmentSpecValuesOpen(navController, equipment),
            on2DPhotoViewer = Equipment2DPhotosClick(navController, equipment),
            on3DViewer = Equipment3DViewerClick(navController, equipment),
            onComponentSettings = EquipmentComponentSettingsClick(navController, equipment)
        )
    }
}
