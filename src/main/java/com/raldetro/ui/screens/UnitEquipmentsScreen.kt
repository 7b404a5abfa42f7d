/*
 * Lists one unit's top-level equipment as swipeable rows and supplies the shared equipment-tree
 * page that this list is built on. UnitEquipmentsScreen gives EquipmentTreeScreen a content
 * builder. EquipmentTreeScreen loads the tree and the categories, then shows a spinner, an error
 * with retry, or the list, and calls the builder with the Success state plus the edit and delete
 * dialog states. Rows open dialogs by setting those states, and the dialogs call the view model.
 * When any create, update or delete state reaches Success, one effect closes every dialog, resets
 * all three states and reloads the tree.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Equipment
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateEquipmentState
import com.raldetro.viewmodel.DeleteEquipmentState
import com.raldetro.viewmodel.EquipmentCategoriesState
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UpdateEquipmentState

/**
 * 机组的顶层设备：有子设备的进入子设备列表，没有的进入设备详情
 */
@Composable
fun UnitEquipmentsScreen(navController: NavController, unitId: Int, unitName: String) {
    // One nullable id shared by every row. A row is drawn expanded only when its id equals this
    // value, so at most one row is expanded at a time; null means none is.
    val expandedEquipmentId = remember { mutableStateOf<Int?>(null) }
    // parentId is null here, so equipment added from this page gets no parent. It therefore lands
    // in this same list, which keeps only items of this unit whose parent is null.
    EquipmentTreeScreen(navController, unitName, unitId, null) { state, showEditDialog, showDeleteDialog ->
        { lazyList ->
            lazyList.items(state.equipments.filter { it.unit == unitId && it.parent == null }) { equipment ->
                val hasChildren = state.equipments.any { it.parent == equipment.id && it.unit == unitId }
                // hasChildren is true when some loaded equipment of the same unit names this row
                // as its parent. For example, an item with parent 5 and this unit makes row 5
                // true. The flag goes to the click navigation together with the unit name and id.
                SwipeableEquipmentItem(
                    equipment,
                    expandedEquipmentId.value == equipment.id,
                    EquipmentExpandedChange(equipment, expandedEquipmentId),
                    onClick = EquipmentDetailNavigation(hasChildren, unitName, equipment, navController, unitId),
                    onEdit = EquipmentEditRequest(equipment, showEditDialog),
                    onDelete = EquipmentDeleteRequest(equipment, showDeleteDialog),
                    onEquipmentSpecValues = EquipmentSpecValuesClick(navController, equipment),
                    onSystemPerformanceRadar = EquipmentSpecValuesOpen(navController, equipment),
                    on2DPhotoViewer = Equipment2DPhotosClick(navController, equipment),
                    on3DViewer = Equipment3DViewerClick(navController, equipment),
                    onComponentSettings = EquipmentComponentSettingsClick(navController, equipment)
                )
            }
        }
    }
}

/**
 * 设备树页面的公共部分：加载设备树，新增（挂在 parentId 下，属于 unitId）、编辑、删除设备；
 * content 按加载好的设备树给出列表内容
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EquipmentTreeScreen(
    navController: NavController,
    title: String,
    unitId: Int,
    parentId: Int?,
    content: (EquipmentTreeState.Success, MutableState<Equipment?>, MutableState<Equipment?>) -> (LazyListScope) -> Unit
) {
    val context = LocalContext.current
    // Both are remembered, so recompositions reuse one preferences manager and one API service
    // instead of building new ones on each pass.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when no EquipmentViewModel exists yet for the current owner. Later
    // calls return the stored instance, which keeps the apiService it was first built with.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val equipmentTreeState by equipmentViewModel.equipmentTreeState.collectAsState()
    val createEquipmentState by equipmentViewModel.createEquipmentState.collectAsState()
    val updateEquipmentState by equipmentViewModel.updateEquipmentState.collectAsState()
    val deleteEquipmentState by equipmentViewModel.deleteEquipmentState.collectAsState()
    val equipmentCategoriesState by equipmentViewModel.equipmentCategoriesState.collectAsState()
    // The add dialog is a plain flag, while the edit and delete states hold the equipment they act
    // on, with null meaning closed. The edit and delete states are handed to content so rows can
    // open those dialogs.
    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf<Equipment?>(null) }
    val showDeleteDialog = remember { mutableStateOf<Equipment?>(null) }

    // 每次进入（包括从下级页面返回）都重新加载设备树
    LaunchedEffect(Unit) {
        equipmentViewModel.getEquipmentTree()
        // Categories are fetched here and feed the category choices of both the add dialog and the
        // edit dialog.
        equipmentViewModel.getEquipmentCategories()
    }

    // Keyed on all three operation states, so the effect restarts whenever any of them changes and
    // checks for a Success among them.
    LaunchedEffect(createEquipmentState, updateEquipmentState, deleteEquipmentState) {
        if (createEquipmentState is CreateEquipmentState.Success ||
            updateEquipmentState is UpdateEquipmentState.Success ||
            deleteEquipmentState is DeleteEquipmentState.Success) {
            // Every dialog closes on any success, not only the one whose operation ran. For
            // example, a finished delete also hides the add dialog if it is open.
            showAddDialog.value = false
            showEditDialog.value = null
            showDeleteDialog.value = null
            equipmentViewModel.resetCreateEquipmentState()
            equipmentViewModel.resetUpdateEquipmentState()
            equipmentViewModel.resetDeleteEquipmentState()
            // The tree is reloaded after the resets so the list shows the created, edited or
            // removed equipment.
            equipmentViewModel.getEquipmentTree()
        }
    }

    // Until categories load, or if loading them fails, the dialogs get an empty list.
    val categories = (equipmentCategoriesState as? EquipmentCategoriesState.Success)?.categories ?: emptyList()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "新增设备")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Loading shows a spinner, Error shows the message with a retry button, and Success
            // fills the list through content; any other state leaves the box empty.
            when (val state = equipmentTreeState) {
                is EquipmentTreeState.Loading -> CircularProgressIndicator()
                is EquipmentTreeState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // Retry reloads only the tree; categories are not fetched again from here.
                    Button(onClick = { equipmentViewModel.getEquipmentTree() }) { Text("重试") }
                }
                is EquipmentTreeState.Success -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = content(state, showEditDialog, showDeleteDialog)
                )
                else -> {}
            }
        }
    }

    // The add dialog attaches new equipment to this page's unitId and parentId and sends the
    // category id as a string or null. It shows a spinner while create is Loading, and dismissing
    // it also resets the create state that supplies its error message.
    if (showAddDialog.value) {
        AddEquipmentDialog(
            unit = unitId,
            parentId = parentId,
            categories = categories,
            isLoading = createEquipmentState is CreateEquipmentState.Loading,
            errorMessage = (createEquipmentState as? CreateEquipmentState.Error)?.message,
            onDismiss = { showAddDialog.value = false; equipmentViewModel.resetCreateEquipmentState() },
            onConfirm = { name, code, remark, categoryId ->
                equipmentViewModel.createEquipment(name, code, categoryId?.toString(), remark, unitId = unitId, parentId = parentId)
            }
        )
    }
    // The edit dialog stays open while showEditDialog holds an equipment, and it updates that
    // equipment's id with the entered fields. Its loading flag and error text come from the update
    // state.
    showEditDialog.value?.let { equipment ->
        EditEquipmentDialog(
            equipment = equipment,
            unit = unitId,
            categories = categories,
            isLoading = updateEquipmentState is UpdateEquipmentState.Loading,
            errorMessage = (updateEquipmentState as? UpdateEquipmentState.Error)?.message,
            onDismiss = { showEditDialog.value = null; equipmentViewModel.resetUpdateEquipmentState() },
            onConfirm = { name, code, remark, categoryId ->
                equipmentViewModel.updateEquipment(equipment.id, name, code, categoryId?.toString(), remark)
            }
        )
    }
    // Confirming removes the held equipment's id. The dialog stays up until the success effect
    // above clears it and shows delete errors in the meantime.
    showDeleteDialog.value?.let { equipment ->
        DeleteEquipmentDialog(
            equipment = equipment,
            isLoading = deleteEquipmentState is DeleteEquipmentState.Loading,
            errorMessage = (deleteEquipmentState as? DeleteEquipmentState.Error)?.message,
            onDismiss = { showDeleteDialog.value = null; equipmentViewModel.resetDeleteEquipmentState() },
            onConfirm = { equipmentViewModel.deleteEquipment(equipment.id) }
        )
    }
}
