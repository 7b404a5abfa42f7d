/*
 * Manages the list of units: loading them, showing them as cards, and adding, editing or deleting
 * them through dialogs. UnitsScreen reads a units state and one shared operation state from
 * UnitsViewModel. The list content gets the edit and delete dialog states, and the dialogs call
 * create, update or delete. When the operation state becomes Success, an effect closes every
 * dialog and resets that state, and its Error message shows in whichever dialog is open. Two row
 * styles are defined here, one with a swipe that uncovers edit and delete buttons and one with the
 * buttons always visible, plus a shared form dialog.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.UnitOperationState
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel
import kotlin.math.roundToInt

/**
 * Builds its view model from a remembered API service, loads the units once on entry and owns the
 * three dialog states.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitsScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val unitsViewModel: UnitsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { UnitsViewModel(apiService) }
        }
    )
    val unitsState by unitsViewModel.unitsState.collectAsState()
    val operationState by unitsViewModel.unitOperationState.collectAsState()
    val showAddDialog = remember { mutableStateOf(false) }
    // The edit and delete states hold the unit they act on, and null means the dialog is closed.
    // The model type is written in full because plain Unit means kotlin.Unit in this file.
    val showEditDialog = remember { mutableStateOf<com.raldetro.models.Unit?>(null) }
    val showDeleteDialog = remember { mutableStateOf<com.raldetro.models.Unit?>(null) }
    // Recomputed on each recomposition from the single operation state, so the add, edit and
    // delete dialogs all show the same error text.
    val operationError = (operationState as? UnitOperationState.Error)?.message

    LaunchedEffect(Unit) {
        unitsViewModel.getUnits()
    }

    // 操作成功后关闭对话框；列表由视图模型刷新
    LaunchedEffect(operationState) {
        // Any successful operation closes all three dialogs, whichever one triggered it.
        if (operationState is UnitOperationState.Success) {
            showAddDialog.value = false
            showEditDialog.value = null
            showDeleteDialog.value = null
            unitsViewModel.resetUnitOperationState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("机组管理") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = RefreshUnitsAction(unitsViewModel)) {
                        // Refresh in the top bar and retry on the error branch both use a
                        // RefreshUnitsAction on the same view model.
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "添加机组")
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when (val state = unitsState) {
                is UnitsState.Loading -> CircularProgressIndicator()
                is UnitsState.Error -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = RefreshUnitsAction(unitsViewModel)) { Text("重试") }
                }
                is UnitsState.Success -> {
                    // The empty-list message appears above the list, which is still composed with
                    // no items.
                    if (state.units.isEmpty()) Text("暂无机组")
                    // The list content receives the edit and delete dialog states but not the add
                    // flag, so rows can open only those two dialogs.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = UnitsListContent(state, navController, showEditDialog, showDeleteDialog)
                    )
                }
                else -> {}
            }
        }
    }

    // closeDialogs clears all three dialog states and resets the operation state that
    // operationError is read from. It is the dismiss action for every dialog below.
    val closeDialogs = {
        showAddDialog.value = false
        showEditDialog.value = null
        showDeleteDialog.value = null
        unitsViewModel.resetUnitOperationState()
    }
    // With a null unit the form starts empty. Confirming calls createUnit, and the dialog stays
    // open until the success effect closes it.
    if (showAddDialog.value) {
        UnitFormDialog("添加机组", null, operationError, closeDialogs) { name, code, description ->
            unitsViewModel.createUnit(name, code, description)
        }
    }
    // The form is filled from the held unit, and confirming updates that unit's id.
    showEditDialog.value?.let { unit ->
        UnitFormDialog("编辑机组", unit, operationError, closeDialogs) { name, code, description ->
            unitsViewModel.updateUnit(unit.id, name, code, description)
        }
    }
    showDeleteDialog.value?.let { unit ->
        AlertDialog(
            onDismissRequest = closeDialogs,
            title = { Text("删除机组") },
            text = {
                Column {
                    Text("确定要删除机组“${unit.name}”吗？")
                    // An error from a failed delete appears under the question while the dialog
                    // stays open.
                    operationError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { unitsViewModel.deleteUnit(unit.id) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = closeDialogs) { Text("取消") } }
        )
    }
}

/**
 * 打开机组下的设备列表
 */
internal fun unitNavigationAction(navController: NavController, unit: com.raldetro.models.Unit): () -> Unit = {
    navController.navigate("unit_equipments/${unit.id}/${unit.name}")
}

/**
 * 机组行：点击打开设备列表，向左滑动露出编辑和删除按钮
 */
@Composable
internal fun SwipeableUnitItem(
    unit: com.raldetro.models.Unit,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val density = LocalDensity.current
    // The swipe limit goes to the drag handler in dp together with the density, and to the
    // drag-end action already converted to pixels.
    val maxOffset = 112.dp
    // The card's horizontal offset in pixels; 0 is the resting position, and the value is
    // remembered per row.
    val offsetX = remember { mutableStateOf(0f) }
    // The buttons are composed first and the card after, so the card is drawn on top and hides the
    // buttons until it is moved aside.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.align(Alignment.CenterEnd)) {
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
        // The offset lambda reads offsetX during placement, so drags move the card without
        // recomposing it. For example, -56.4 px rounds to -56.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(unit.id) {
                    // pointerInput is keyed on unit.id, so the gesture detector restarts when the
                    // row shows another unit. The card stays clickable for onOpen alongside the
                    // drag.
                    detectHorizontalDragGestures(
                        onDragEnd = ResetSwipeAction(maxOffset.toPx(), offsetX),
                        onHorizontalDrag = SwipeDragHandler(density, maxOffset, offsetX)
                    )
                }
                .clickable(onClick = onOpen)
        ) {
            UnitInfo(unit)
        }
    }
}

/**
 * 机组卡片，带编辑和删除按钮
 */
@Composable
internal fun UnitItem(unit: com.raldetro.models.Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the unit text all the width left after the two buttons, which stay
            // at the right edge.
            Box(modifier = Modifier.weight(1f)) { UnitInfo(unit) }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun UnitInfo(unit: com.raldetro.models.Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(unit.name, style = MaterialTheme.typography.titleMedium)
        // The code and description lines appear only when those fields are non-null.
        unit.code?.let { Text("编码：$it", style = MaterialTheme.typography.bodySmall) }
        unit.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * 添加/编辑机组的表单；名称为空时不能确定，空白的编码和描述按 null 提交
 */
@Composable
private fun UnitFormDialog(
    title: String,
    unit: com.raldetro.models.Unit?,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String?, String?) -> Unit
) {
    // The fields are remembered with unit as the key, so opening the form for another unit refills
    // them. A null unit, or a null field, starts as an empty string.
    var name by remember(unit) { mutableStateOf(unit?.name ?: "") }
    var code by remember(unit) { mutableStateOf(unit?.code ?: "") }
    var description by remember(unit) { mutableStateOf(unit?.description ?: "") }
    // Confirm is enabled only when name has non-blank text. Name is sent trimmed, while code and
    // description are sent untrimmed unless blank, in which case they become null. For example,
    // code " A1 " stays " A1 ", and "  " becomes null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("机组名称") }, singleLine = true)
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("机组编码") }, singleLine = true)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim(), code.ifBlank { null }, description.ifBlank { null }) },
                enabled = name.isNotBlank()
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
