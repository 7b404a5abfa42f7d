/*
 * Shows the specification parameters of one equipment category and lets the user add, rename and
 * delete them, with each row opening that parameter's default values. The screen builds its own
 * API service and EquipmentViewModel, then collects four state flows from it: the list, plus one
 * each for create, update and delete. It reacts to those flows in effects. Dialog visibility lives
 * in three local states: a flag for adding, and a held EquipmentSpec for editing or deleting,
 * where null means closed. Each successful change closes its dialog, resets that state and reloads
 * the list.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.EquipmentSpec
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateSpecState
import com.raldetro.viewmodel.DeleteSpecState
import com.raldetro.viewmodel.EquipmentSpecsState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UpdateSpecState

/**
 * 类别的规格参数：列表、新增、编辑、删除；点击参数进入其默认值。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentSpecsScreen(navController: NavController, categoryId: Int, categoryName: String) {
    val context = LocalContext.current
    // Remembered without keys, so the preferences manager and the API service built from it are
    // created once and kept across recompositions of this screen.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner, so the
    // factory runs only when there is none yet.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    // Calling collectAsState() with no initial value means these are StateFlows; each change
    // recomposes the screen and restarts the matching effect below.
    val specsState by equipmentViewModel.equipmentSpecsState.collectAsState()
    val createSpecState by equipmentViewModel.createSpecState.collectAsState()
    val updateSpecState by equipmentViewModel.updateSpecState.collectAsState()
    val deleteSpecState by equipmentViewModel.deleteSpecState.collectAsState()
    // One remembered action, bound to this categoryId, serves the first load, the refresh icon and
    // the retry button.
    val reload = remember { EquipmentSpecsReloadAction(equipmentViewModel, categoryId) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Holds the spec being edited, or null while the edit dialog is closed; the delete holder
    // below follows the same pattern for the spec awaiting confirmation.
    val showEditDialog = remember { mutableStateOf<EquipmentSpec?>(null) }
    val showDeleteDialog = remember { mutableStateOf<EquipmentSpec?>(null) }

    // Keyed on Unit, so the list loads once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    // 视图模型在增删改后不重新加载，这里重新加载列表
    LaunchedEffect(createSpecState) {
        // Only Success acts here, while Loading and Error leave the dialog open to show its
        // spinner or message. The dialog is closed here rather than in onConfirm, so it stays up
        // until the server has accepted the new parameter.
        if (createSpecState is CreateSpecState.Success) {
            showAddDialog.value = false
            equipmentViewModel.resetCreateSpecState()
            reload()
        }
    }
    LaunchedEffect(updateSpecState) {
        // Same sequence as for create: clearing the held spec closes the edit dialog, then the
        // state is reset and the list reloaded so the new name shows.
        if (updateSpecState is UpdateSpecState.Success) {
            showEditDialog.value = null
            equipmentViewModel.resetUpdateSpecState()
            reload()
        }
    }
    LaunchedEffect(deleteSpecState) {
        // The confirmation dialog closes only after the delete succeeded; on an error it stays
        // open with the message.
        if (deleteSpecState is DeleteSpecState.Success) {
            showDeleteDialog.value = null
            equipmentViewModel.resetDeleteSpecState()
            reload()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$categoryName - 规格参数") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = reload) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "新增规格参数")
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Binding the state to a local val lets each branch read its message or specs. Any
            // state other than the three shown leaves the box empty.
            when (val state = specsState) {
                is EquipmentSpecsState.Loading -> CircularProgressIndicator()
                is EquipmentSpecsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = reload) { Text("重试") }
                }
                is EquipmentSpecsState.Success -> if (state.specs.isEmpty()) {
                    Text("暂无规格参数")
                } else {
                    // Rows come from EquipmentSpecsLazyListContent, which receives the navigator
                    // and both dialog holders so each row can open its defaults, edit or delete.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = EquipmentSpecsLazyListContent(state, navController, showEditDialog, showDeleteDialog)
                    )
                }
                else -> {}
            }
        }
    }

    // The typed name goes to createEquipmentSpec together with this screen's categoryId.
    // Dismissing also resets the create state, so an old error is not shown when the dialog opens
    // again.
    if (showAddDialog.value) {
        CatalogueNameDialog(
            title = "新增规格参数",
            label = "参数名称",
            initial = "",
            isLoading = createSpecState is CreateSpecState.Loading,
            errorMessage = (createSpecState as? CreateSpecState.Error)?.message,
            onDismiss = {
                showAddDialog.value = false
                equipmentViewModel.resetCreateSpecState()
            },
            onConfirm = { equipmentViewModel.createEquipmentSpec(categoryId, it) }
        )
    }
    // The dialog opens prefilled with the current name, and the update is sent by the spec's id,
    // not the category's.
    showEditDialog.value?.let { spec ->
        CatalogueNameDialog(
            title = "编辑规格参数",
            label = "参数名称",
            initial = spec.name,
            isLoading = updateSpecState is UpdateSpecState.Loading,
            errorMessage = (updateSpecState as? UpdateSpecState.Error)?.message,
            onDismiss = {
                showEditDialog.value = null
                equipmentViewModel.resetUpdateSpecState()
            },
            onConfirm = { equipmentViewModel.updateEquipmentSpec(spec.id, it) }
        )
    }
    // The confirmation shows the spec's name and any delete error; confirming deletes by the
    // spec's id.
    showDeleteDialog.value?.let { spec ->
        CatalogueDeleteDialog(
            name = spec.name,
            errorMessage = (deleteSpecState as? DeleteSpecState.Error)?.message,
            onDismiss = {
                showDeleteDialog.value = null
                equipmentViewModel.resetDeleteSpecState()
            },
            onConfirm = { equipmentViewModel.deleteEquipmentSpec(spec.id) }
        )
    }
}

/**
 * Builds the tap action that opens one spec's default values, putting its id and name into the
 * route; for id 7 named 电压 the route is spec_default_values/7/电压.
 */
internal fun navigateToSpecAction(navController: NavController, spec: EquipmentSpec): () -> Unit =
    { navController.navigate("spec_default_values/${spec.id}/${spec.name}") }

/**
 * Returns an action rather than acting at once, so each row can hold its own; running it stores
 * the spec, which makes the edit dialog appear on the next composition.
 */
internal fun editSpecAction(spec: EquipmentSpec, showEditDialog: MutableState<EquipmentSpec?>): () -> Unit =
    { showEditDialog.value = spec }

/**
 * Works like editSpecAction but fills the delete holder, which opens the confirmation dialog.
 */
internal fun deleteSpecAction(spec: EquipmentSpec, showDeleteDialog: MutableState<EquipmentSpec?>): () -> Unit =
    { showDeleteDialog.value = spec }

/**
 * 规格参数行：点击进入默认值，左滑露出编辑、删除。
 */
@Composable
internal fun SwipeableSpecItem(spec: EquipmentSpec, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The edit and delete callbacks go to the swipe row, while a plain tap on the card runs
    // onClick.
    CatalogueSwipeRow(onEdit = onEdit, onDelete = onDelete) {
        Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(spec.name, style = MaterialTheme.typography.titleMedium)
                // The unit line appears only when the spec has a unit.
                spec.unit?.let { Text("单位: $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
