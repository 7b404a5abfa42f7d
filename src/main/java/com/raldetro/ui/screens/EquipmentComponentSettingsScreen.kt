/*
 * Manages the components of one equipment. A shared EquipmentViewModel loads the component list
 * and the active component, and the screen draws them as cards with add, edit, delete and activate
 * actions. Every change goes through the view model. Its create, update, delete and activate
 * states are watched together, and when any of them reaches Success, both dialogs close, all four
 * states are reset and the list and active component are fetched again. EditComponentClick opens
 * the edit dialog by storing an item in showEditDialog. ComponentDialog collects code, name and
 * description and passes them back through the caller's onConfirm.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.ComponentItem
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ActivateComponentState
import com.raldetro.viewmodel.ComponentsState
import com.raldetro.viewmodel.CreateComponentState
import com.raldetro.viewmodel.DeleteComponentState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UpdateComponentState

/**
 * 设备部件设置：部件列表（标出激活部件），新增、点击编辑、删除、设为激活
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentComponentSettingsScreen(navController: NavController, equipmentId: Int, equipmentName: String) {
    val context = LocalContext.current
    // Remembered, so the preferences wrapper and API service are built once while the screen stays
    // in composition, not on each recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory is only used when this ViewModelStoreOwner has no EquipmentViewModel yet;
    // otherwise the existing instance and its states are returned.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val componentsState by equipmentViewModel.componentsState.collectAsState()
    // Kept as a State object rather than a delegated value so it can be handed to
    // EquipmentComponentSettingsItemsContent and read there.
    val activeComponentState = equipmentViewModel.activeComponentState.collectAsState()
    val createState by equipmentViewModel.createComponentState.collectAsState()
    val updateState by equipmentViewModel.updateComponentState.collectAsState()
    val deleteState by equipmentViewModel.deleteComponentState.collectAsState()
    val activateState by equipmentViewModel.activateComponentState.collectAsState()
    val showAddDialog = remember { mutableStateOf(false) }
    // Holds the component being edited; null means the edit dialog is closed, so one value drives
    // both whether the dialog shows and what it is filled with.
    val showEditDialog = remember { mutableStateOf<ComponentItem?>(null) }
    // One remembered callable shared by the first load, the refresh after a successful change and
    // the retry button.
    val loadComponents = remember { LoadComponentsAction(equipmentViewModel, equipmentId) }

    // Restarts when equipmentId changes, fetching both the list and the active component for the
    // new equipment.
    LaunchedEffect(equipmentId) {
        loadComponents()
        equipmentViewModel.getActiveComponent(equipmentId)
    }

    // Keyed on all four change states, so it runs again whenever any of them changes value.
    LaunchedEffect(createState, updateState, deleteState, activateState) {
        if (createState is CreateComponentState.Success || updateState is UpdateComponentState.Success ||
            deleteState is DeleteComponentState.Success || activateState is ActivateComponentState.Success) {
            showAddDialog.value = false
            showEditDialog.value = null
            // All four states are reset, whichever one succeeded, before the reload below.
            equipmentViewModel.resetCreateComponentState()
            equipmentViewModel.resetUpdateComponentState()
            equipmentViewModel.resetDeleteComponentState()
            equipmentViewModel.resetActivateComponentState()
            // Both the list and the active component are reloaded, so the 当前激活 marker matches the
            // server after an activate or a delete.
            loadComponents()
            equipmentViewModel.getActiveComponent(equipmentId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("部件设置 - $equipmentName") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "新增部件")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            (deleteState as? DeleteComponentState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            (activateState as? ActivateComponentState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            // The delete and activate errors just above have no dialog to show them, so they sit
            // over the list. This Box fills the rest of the column and centres the loading, error
            // and empty views.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Binding to a local val lets each branch smart-cast, because componentsState is a
                // delegated property.
                when (val state = componentsState) {
                    is ComponentsState.Loading -> CircularProgressIndicator()
                    is ComponentsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        // Retry reloads only the list; the active component is not fetched again
                        // here.
                        Button(onClick = loadComponents) { Text("重试") }
                    }
                    is ComponentsState.Success -> if (state.components.isEmpty()) {
                        Text("暂无部件")
                    } else {
                        // Items and their active flag are built by
                        // EquipmentComponentSettingsItemsContent from the Success state and the
                        // active-component State.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            content = EquipmentComponentSettingsItemsContent(
                                state, activeComponentState, showEditDialog, equipmentViewModel, equipmentId
                            )
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    // Create errors appear inside the dialog. Dismissing also resets the create state.
    if (showAddDialog.value) {
        ComponentDialog(
            title = "新增部件",
            component = null,
            errorMessage = (createState as? CreateComponentState.Error)?.message,
            onDismiss = { showAddDialog.value = false; equipmentViewModel.resetCreateComponentState() },
            onConfirm = { code, name, description -> equipmentViewModel.createComponent(equipmentId, code, name, description) }
        )
    }
    // The edit dialog captures component.id here for the update call.
    showEditDialog.value?.let { component ->
        ComponentDialog(
            title = "编辑部件",
            component = component,
            errorMessage = (updateState as? UpdateComponentState.Error)?.message,
            onDismiss = { showEditDialog.value = null; equipmentViewModel.resetUpdateComponentState() },
            onConfirm = { code, name, description -> equipmentViewModel.updateComponent(component.id, code, name, description) }
        )
    }
}

/**
 * 点击部件卡片：打开该部件的编辑对话框
 */
internal class EditComponentClick(
    private val component: ComponentItem,
    private val showEditDialog: MutableState<ComponentItem?>
) : () -> Unit {
    /**
     * Setting the item both opens the edit dialog and picks its contents, because the screen shows
     * the dialog whenever this state is non-null.
     */
    override fun invoke() {
        showEditDialog.value = component
    }
}

/**
 * 部件卡片内容：编号、名称、描述；激活部件标为“当前激活”，其余可设为激活；删除按钮
 */
@Composable
internal fun EquipmentComponentSettingsCardContent(
    isActive: Boolean,
    component: ComponentItem,
    equipmentViewModel: EquipmentViewModel,
    equipmentId: Int
) {
    // The text column takes weight 1f, so the status label and delete button keep their natural
    // width at the end of the row.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(component.code, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Name and description are nullable and left out entirely when null, leaving only the
            // code.
            component.name?.let { Text(it) }
            component.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // The active component shows a label in place of the activate button, so it cannot be
        // activated again from its own card.
        if (isActive) {
            Text("当前激活", color = MaterialTheme.colorScheme.primary)
        } else {
            TextButton(onClick = { equipmentViewModel.activateComponent(equipmentId, component.id) }) { Text("设为激活") }
        }
        // Deletion is requested at once, with no confirmation dialog.
        IconButton(onClick = { equipmentViewModel.deleteComponent(component.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "删除部件", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Form dialog shared by add and edit. Fields start from the component's values, or empty when
 * component is null. On save the code is trimmed, while name and description are trimmed and
 * turned into null when blank; for example, a name of "  " is sent as null.
 */
@Composable
private fun ComponentDialog(
    title: String,
    component: ComponentItem?,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String?, String?) -> Unit
) {
    // remember has no key, so the starting values are read once each time the dialog enters
    // composition; closing and reopening it starts from the component again.
    var code by remember { mutableStateOf(component?.code ?: "") }
    var name by remember { mutableStateOf(component?.name ?: "") }
    var description by remember { mutableStateOf(component?.description ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("部件编号") }, singleLine = true)
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("部件名称") }, singleLine = true)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                // errorMessage comes from the caller's create or update Error state; a failed save
                // never reaches Success, so the dialog stays open showing the message.
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(code.trim(), name.trim().ifEmpty { null }, description.trim().ifEmpty { null }) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
