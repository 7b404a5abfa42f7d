/*
 * Shows one level of a unit's equipment hierarchy and steps down through it by opening new copies
 * of itself. Without a parent id, the list comes from the equipment tree, filtered to the unit's
 * top-level items. With a parent id, it comes from the children state, and the tree is still
 * loaded for child counts. clickedEquipmentId links a tap to navigation: while it is set, the next
 * successful children result counts as the clicked equipment's children and triggers navigation
 * instead of replacing the list. showSettingsDialog holds the equipment whose cycle dialog is
 * open, and saving reloads the page's list through loadEquipments.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Equipment
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentChildrenState
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.roundToInt

/**
 * 焊口位置的设备列表：无上级设备时列出机组的顶层设备，否则列出该上级设备的子设备。
 * 点击设备进入其子设备，箭头打开设备代号和焊口编号界面，左滑露出检测周期设置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeldLocationEquipmentsScreen(
    navController: NavController,
    unitId: Int,
    unitName: String,
    parentEquipmentId: Int? = null,
    parentEquipmentName: String = ""
) {
    val context = LocalContext.current
    // remember keeps one PreferencesManager and one API service for as long as this screen stays
    // in composition, instead of building them on every recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel returns the instance already stored for this screen's owner if there is one; the
    // initializer runs only when none exists yet.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    // Kept as a State rather than delegated, so the same holder can be passed to
    // EquipmentListBuilder and read there through value.
    val equipmentTreeState = equipmentViewModel.equipmentTreeState.collectAsState()
    val equipmentChildrenState by equipmentViewModel.equipmentChildrenState.collectAsState()
    // The list actually drawn; the effects below fill it, and it stays empty until the first
    // matching Success.
    val currentEquipments = remember { mutableStateOf<List<Equipment>>(emptyList()) }
    // Non-null means a child load was started for this equipment, and its result should drive
    // navigation rather than this page's list.
    val clickedEquipmentId = remember { mutableStateOf<Int?>(null) }
    val showSettingsDialog = remember { mutableStateOf<Equipment?>(null) }

    LaunchedEffect(Unit) {
        loadEquipments(parentEquipmentId, equipmentViewModel)
        // 子设备数量按设备树统计，子设备列表也要加载设备树
        if (parentEquipmentId != null) equipmentViewModel.getEquipmentTree()
    }

    // 顶层：机组中没有上级的设备
    LaunchedEffect(equipmentTreeState.value) {
        val state = equipmentTreeState.value
        // Only the top level takes its list from the tree. Example: with unitId 3 and items (unit
        // 3, parent null), (unit 3, parent 7) and (unit 4, parent null), only the first is kept.
        if (parentEquipmentId == null && state is EquipmentTreeState.Success) {
            currentEquipments.value = state.equipments.filter { it.unit == unitId && it.parent == null }
        }
    }

    // 本页上级设备的子设备；点击某设备后加载的是它的子设备，此时进入下一级
    LaunchedEffect(equipmentChildrenState) {
        val state = equipmentChildrenState
        // Loading and Error are drawn from loadState below, so only Success needs handling here.
        if (state !is EquipmentChildrenState.Success) return@LaunchedEffect
        val clickedId = clickedEquipmentId.value
        if (clickedId == null) {
            // No tap is pending, so the result is this page's own children.
            currentEquipments.value = state.equipments
        } else {
            // The id is cleared and the state reset before navigating, so the clicked equipment's
            // children, still held as Success, are not later applied as this page's list when no
            // id is pending.
            clickedEquipmentId.value = null
            equipmentViewModel.resetEquipmentChildrenState()
            // Looked up in the current list; an id no longer present gives an empty name segment.
            val clickedName = currentEquipments.value.find { it.id == clickedId }?.name ?: ""
            // Names are URL-encoded so characters such as a slash cannot split the route; for
            // example "A/B 1" becomes "A%2FB+1".
            val encodedUnitName = URLEncoder.encode(unitName, StandardCharsets.UTF_8.toString())
            val encodedName = URLEncoder.encode(clickedName, StandardCharsets.UTF_8.toString())
            // Pushes another copy of this screen one level deeper, with the clicked equipment as
            // the new parent.
            navController.navigate("weld_location_equipments/$unitId/$encodedUnitName/$clickedId/$encodedName")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(parentEquipmentName.ifEmpty { unitName }) },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The top level follows the tree state and deeper levels follow the children state, so
            // tree loading or tree errors are not shown on deeper levels.
            val loadState: Any = if (parentEquipmentId == null) equipmentTreeState.value else equipmentChildrenState
            when {
                loadState is EquipmentTreeState.Loading || loadState is EquipmentChildrenState.Loading ->
                    CircularProgressIndicator()
                loadState is EquipmentTreeState.Error || loadState is EquipmentChildrenState.Error ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The second cast cannot fail, because this branch is entered only when
                        // loadState is one of the two Error types.
                        Text(
                            (loadState as? EquipmentTreeState.Error)?.message
                                ?: (loadState as EquipmentChildrenState.Error).message,
                            color = MaterialTheme.colorScheme.error
                        )
                        Button(onClick = LoadEquipmentChildrenAction(parentEquipmentId, equipmentViewModel)) { Text("重试") }
                    }
                // Also reached when a load succeeded but nothing matched, such as a unit with no
                // top-level equipment.
                currentEquipments.value.isEmpty() -> Text("暂无设备")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = EquipmentListBuilder(
                        currentEquipments, equipmentTreeState, unitId, parentEquipmentId, equipmentViewModel,
                        clickedEquipmentId, navController, showSettingsDialog
                    )
                )
            }
        }
    }

    // The dialog stays up while an equipment is held; the updater receives the same holder along
    // with the parent id used for the reload.
    showSettingsDialog.value?.let { equipment ->
        CycleSettingsDialog(
            equipment = equipment,
            onDismiss = ClearSettingsDialogAction(showSettingsDialog),
            onConfirm = WeldLocationEquipmentsCycleUpdater(
                apiService, equipment, parentEquipmentId, equipmentViewModel, showSettingsDialog
            )
        )
    }
}

/**
 * 检测周期保存后重新加载本页的设备（上级设备的子设备或机组的设备树），列表随之显示新的周期
 */
internal fun updateParentEquipmentCycle(parentEquipmentId: Int?, equipmentViewModel: EquipmentViewModel) {
    // Uses the same reload as on entry, so the refreshed list arrives through the screen's
    // effects.
    loadEquipments(parentEquipmentId, equipmentViewModel)
}

/**
 * 设备卡片：显示子设备数量和检测周期；点击进入子设备，箭头打开焊口编号，左滑露出周期设置
 */
@Composable
internal fun SwipeableEquipmentItemCard(
    equipment: Equipment,
    hasChildren: Boolean,
    childrenCount: Int,
    onItemClick: () -> Unit,
    onChevronClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // Density converts the dp limit for the drag handler, which works in the same pixel units that
    // offsetX holds.
    val density = LocalDensity.current
    val maxOffset = 56.dp
    val offsetX = remember { mutableStateOf(0f) }
    // The settings button is placed first, so the card drawn after it covers the button until the
    // card is shifted.
    Box(modifier = Modifier.fillMaxWidth()) {
        IconButton(onClick = onSettingsClick, modifier = Modifier.align(Alignment.CenterEnd)) {
            Icon(Icons.Default.Settings, contentDescription = "周期设置")
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(equipment.id) {
                    // maxOffset is converted to pixels with this pointer scope's density before it
                    // is handed to the drag-end callback.
                    detectHorizontalDragGestures(
                        onDragEnd = ResetSwipeAction(maxOffset.toPx(), offsetX),
                        onHorizontalDrag = SwipeDragHandler(density, maxOffset, offsetX)
                    )
                }
                .clickable(onClick = onItemClick)
        ) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the remaining width, so the chevron stays at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(equipment.name, style = MaterialTheme.typography.titleMedium)
                    equipment.code?.let { Text("代号：$it", style = MaterialTheme.typography.bodySmall) }
                    if (hasChildren) Text("子设备：$childrenCount 个", style = MaterialTheme.typography.bodySmall)
                    // A null value shows 未设置; the two cycles are whole months joined by a
                    // full-width space.
                    Text(
                        "检测周期：${equipment.inspectionCycleMonths?.let { "$it 个月" } ?: "未设置"}　" +
                            "全面检验周期：${equipment.fullInspectionPeriodMonths?.let { "$it 个月" } ?: "未设置"}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A separate button with its own callback, handled apart from the card's click.
                IconButton(onClick = onChevronClick) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "焊口编号")
                }
            }
        }
    }
}

/**
 * 检测周期设置：检测周期和全面检验周期（月），留空或非数字按 null 提交
 */
@Composable
private fun CycleSettingsDialog(equipment: Equipment, onDismiss: () -> Unit, onConfirm: (Int?, Int?) -> Unit) {
    // Fields start from the saved values, or empty when unset. On save the trimmed text goes
    // through toIntOrNull, so " 12 " gives 12, while "", "1.5" or "abc" give null.
    var cycleMonths by remember { mutableStateOf(equipment.inspectionCycleMonths?.toString() ?: "") }
    var fullPeriod by remember { mutableStateOf(equipment.fullInspectionPeriodMonths?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${equipment.name} 检测周期") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The number keyboard is only a hint and any text can still be entered, which is
                // why saving parses leniently.
                OutlinedTextField(
                    value = cycleMonths,
                    onValueChange = { cycleMonths = it },
                    label = { Text("检测周期（月）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = fullPeriod,
                    onValueChange = { fullPeriod = it },
                    label = { Text("全面检验周期（月）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(cycleMonths.trim().toIntOrNull(), fullPeriod.trim().toIntOrNull()) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
