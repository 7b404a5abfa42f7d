/*
 * Department management screen backed by SystemViewModel. It loads the department list and shows
 * it with add, edit, delete and permission actions, each using its own dialog. Three boolean
 * states control which dialog is visible, and one selected department is shared by the edit and
 * permission dialogs. Create and update report through the operation state: success closes the
 * form dialogs and resets that state, and failure shows its message above the list. DepartmentItem
 * confirms deletes in its own dialog, and DepartmentPermissionsDialog loads a department's feature
 * permissions into editable maps before they are saved.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Department
import com.raldetro.models.FeaturePermission
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.DepartmentOperationState
import com.raldetro.viewmodel.DepartmentPermissionsState
import com.raldetro.viewmodel.DepartmentsState
import com.raldetro.viewmodel.SystemViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DepartmentsScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when no SystemViewModel exists yet for this owner, so recomposition
    // reuses the same instance.
    val systemViewModel: SystemViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SystemViewModel(apiService) }
        }
    )
    val departmentsState by systemViewModel.departmentsState.collectAsState()
    val operationState by systemViewModel.departmentOperationState.collectAsState()
    // Handed, together with the dialog flags, to DepartmentsLazyColumnContent; both the edit and
    // permission dialogs below read it.
    val selectedDepartment = remember { mutableStateOf<Department?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showPermissionsDialog = remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so the message disappears as soon as the operation state
    // leaves Error.
    val operationError = (operationState as? DepartmentOperationState.Error)?.message

    // Loads the list once, when the screen enters composition.
    LaunchedEffect(Unit) {
        systemViewModel.getDepartments()
    }

    // 操作成功后关闭对话框；列表由视图模型刷新
    LaunchedEffect(operationState) {
        // The permissions dialog is not closed here; it closes through its own dismiss callback.
        // Resetting after closing means the same Success cannot run this block again.
        if (operationState is DepartmentOperationState.Success) {
            showAddDialog.value = false
            showEditDialog.value = false
            systemViewModel.resetDepartmentOperationState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("部门管理") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = RefreshDepartmentsAction(systemViewModel)) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "添加部门")
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            operationError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Any other departments state renders nothing in this column.
            when (val state = departmentsState) {
                is DepartmentsState.Loading -> CircularProgressIndicator()
                is DepartmentsState.Error -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = RefreshDepartmentsAction(systemViewModel)) { Text("重试") }
                }
                is DepartmentsState.Success -> {
                    // The empty hint appears above an empty LazyColumn rather than replacing it.
                    if (state.departments.isEmpty()) Text("暂无部门")
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = DepartmentsLazyColumnContent(
                            state, selectedDepartment, showEditDialog, systemViewModel, showPermissionsDialog
                        )
                    )
                }
                else -> {}
            }
        }
    }

    // Shared dismiss for both form dialogs. It also resets the operation state, so an error from a
    // failed save is cleared when the dialog closes.
    val closeDialogs = {
        showAddDialog.value = false
        showEditDialog.value = false
        systemViewModel.resetDepartmentOperationState()
    }
    if (showAddDialog.value) {
        // These states live only while the add dialog is shown, so reopening it starts with empty
        // fields.
        val name = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        // The confirm action receives the create call and both field states. The effect above
        // closes the dialog once the operation state becomes Success.
        DepartmentFormDialog(
            title = "添加部门",
            name = name,
            description = description,
            onNameChange = AddDepartmentNameChange(name),
            onDescriptionChange = AddDepartmentDescriptionChange(description),
            onConfirm = AddDepartmentConfirmAction({ n, d -> systemViewModel.createDepartment(n, d) }, name, description),
            onDismiss = closeDialogs
        )
    }
    // Read once here for both dialogs below. While it is null, neither the edit nor the
    // permissions dialog appears, even if its flag is set.
    val department = selectedDepartment.value
    if (showEditDialog.value && department != null) {
        // Keyed by the department, so choosing another department resets the fields from its name
        // and description. A null description starts as an empty field.
        val name = remember(department) { mutableStateOf(department.name) }
        val description = remember(department) { mutableStateOf(department.description ?: "") }
        // The update call is bound to the id of the department captured when this dialog is
        // composed.
        DepartmentFormDialog(
            title = "编辑部门",
            name = name,
            description = description,
            onNameChange = EditDepartmentNameChanged(name),
            onDescriptionChange = EditDepartmentDescriptionChanged(description),
            onConfirm = EditDepartmentConfirmAction(
                { n, d -> systemViewModel.updateDepartment(department.id, n, d) }, name, description
            ),
            onDismiss = closeDialogs
        )
    }
    if (showPermissionsDialog.value && department != null) {
        // Dismissing only clears this flag; the selected department stays set.
        DepartmentPermissionsDialog(systemViewModel, department) {
            showPermissionsDialog.value = false
        }
    }
}

/**
 * 部门卡片：名称、描述、成员数，以及权限、编辑和删除按钮；删除先经确认对话框
 */
@Composable
internal fun DepartmentItem(
    department: Department,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onEditPermissions: () -> Unit
) {
    // Per-item state, so each card controls its own delete confirmation.
    val showDeleteDialog = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(department.name, style = MaterialTheme.typography.titleMedium)
                // The description line is left out when the description is null.
                department.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("成员数：${department.memberCount}", style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onEditPermissions) { Icon(Icons.Default.Security, contentDescription = "权限") }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            // The delete icon only opens the confirmation; onDelete is passed on to the dialog's
            // confirm button.
            IconButton(onClick = DepartmentDeleteRequest(showDeleteDialog)) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
    if (showDeleteDialog.value) {
        // Tapping outside the dialog and pressing Cancel both use DepartmentDeleteDismiss. The
        // confirm action receives both onDelete and the dialog flag.
        AlertDialog(
            onDismissRequest = DepartmentDeleteDismiss(showDeleteDialog),
            title = { Text("删除部门") },
            text = { Text("确定要删除部门“${department.name}”吗？") },
            confirmButton = { TextButton(onClick = DepartmentDeleteConfirm(onDelete, showDeleteDialog)) { Text("删除") } },
            dismissButton = { TextButton(onClick = DepartmentDeleteDismiss(showDeleteDialog)) { Text("取消") } }
        )
    }
}

/**
 * 添加/编辑部门共用的表单对话框
 */
@Composable
private fun DepartmentFormDialog(
    title: String,
    name: MutableState<String>,
    description: MutableState<String>,
    onNameChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The fields read from the passed states but write only through the callbacks, so the caller
    // decides how edits reach the state. The name is single-line, while the description may span
    // several lines.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = onNameChange, label = { Text("部门名称") }, singleLine = true)
                OutlinedTextField(value = description.value, onValueChange = onDescriptionChange, label = { Text("部门描述") })
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 部门功能权限对话框：加载权限，逐项勾选查看/添加/编辑/删除后保存
 */
@Composable
private fun DepartmentPermissionsDialog(
    systemViewModel: SystemViewModel,
    department: Department,
    onDismiss: () -> Unit
) {
    // Observed here only for the spinner and the error text. The effect below reads the same flow
    // separately to fill the editable copies.
    val permissionsState by systemViewModel.departmentPermissionsState.collectAsState()
    // Features from the last non-empty Success. They stay unchanged while loading or after an
    // error.
    val features = remember { mutableStateOf<List<FeaturePermission>>(emptyList()) }
    // One observable map per feature code, mapping each permission key to its checked value. Edits
    // change these copies, not the feature objects.
    val permissionStates = remember { mutableStateMapOf<String, SnapshotStateMap<String, Boolean>>() }

    // 先清掉上次打开时留下的结果，再加载；保存成功时视图模型会先给出空列表，只取非空的结果
    LaunchedEffect(department.id) {
        systemViewModel.resetDepartmentPermissionsState()
        systemViewModel.getDepartmentPermissions(department.id)
        // collect never completes, so this listener stays active while the dialog is shown. It
        // stops when the dialog leaves composition or department.id changes.
        systemViewModel.departmentPermissionsState.collect { state ->
            if (state is DepartmentPermissionsState.Success && state.features.isNotEmpty()) {
                features.value = state.features
                // Each non-empty result rebuilds every map from the server values and discards
                // unsaved ticks. For example, a feature with view → true and delete → false gets a
                // fresh map with exactly those two entries.
                state.features.forEach { feature ->
                    permissionStates[feature.code] = mutableStateMapOf<String, Boolean>().apply { putAll(feature.permissions) }
                }
            }
        }
    }

    // Save stays disabled until some features are loaded. It receives the department id,
    // onDismiss, the features and their editable maps.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${department.name} - 功能权限") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The spinner and the error appear above any features that are already loaded.
                if (permissionsState is DepartmentPermissionsState.Loading) CircularProgressIndicator()
                (permissionsState as? DepartmentPermissionsState.Error)?.let {
                    Text(it.message, color = MaterialTheme.colorScheme.error)
                }
                // A feature is listed only once its map exists, and it is drawn with that editable
                // map.
                features.value.forEach { feature ->
                    permissionStates[feature.code]?.let { PermissionDialogContent(feature, it) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = DepartmentPermissionsSave(systemViewModel, department.id, onDismiss, features, permissionStates),
                enabled = features.value.isNotEmpty()
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
