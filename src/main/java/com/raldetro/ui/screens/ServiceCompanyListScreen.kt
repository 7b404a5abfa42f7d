/*
 * Lists service companies through ServiceCompanyViewModel and lets the user add, edit and delete
 * them in dialogs. Three local states decide which dialog is open: a flag for add, and item
 * holders for edit and delete, where non-null means open for that item. Each dialog calls a
 * create, update or delete method on the view model. One effect watches all three result states.
 * On any Success it closes every dialog, resets all mutation and search states, and reloads the
 * list. An Error stays in its state and is shown inside the open dialog, which stays open until
 * success or dismissal.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.CompanySearchItem
import com.raldetro.api.RetrofitClient
import com.raldetro.api.ServiceCompanyItem
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateServiceCompanyState
import com.raldetro.viewmodel.DeleteServiceCompanyState
import com.raldetro.viewmodel.ServiceCompaniesState
import com.raldetro.viewmodel.ServiceCompanySearchState
import com.raldetro.viewmodel.ServiceCompanyViewModel
import com.raldetro.viewmodel.UpdateServiceCompanyState

/**
 * 服务公司列表：搜索已注册企业添加，编辑到期日期和描述，删除前确认
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceCompanyListScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel() hands back the existing instance on recomposition, so this initializer runs only
    // when none exists yet.
    val viewModel: ServiceCompanyViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ServiceCompanyViewModel(apiService) }
        }
    )
    val serviceCompaniesState by viewModel.serviceCompaniesState.collectAsState()
    val createState by viewModel.createServiceCompanyState.collectAsState()
    val updateState by viewModel.updateServiceCompanyState.collectAsState()
    val deleteState by viewModel.deleteServiceCompanyState.collectAsState()
    // The edit and delete dialogs take their item from these holders, so opening one is a single
    // assignment and closing it is setting null.
    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf<ServiceCompanyItem?>(null) }
    val showDeleteDialog = remember { mutableStateOf<ServiceCompanyItem?>(null) }

    // The Unit key runs this load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getServiceCompanies()
    }

    // 添加、编辑或删除成功后关闭对话框并刷新列表
    LaunchedEffect(createState, updateState, deleteState) {
        // All three states are reset, not just the one that succeeded. Otherwise a stale Success
        // would re-trigger this effect on the next change to any key. For example, a leftover
        // create Success would close the edit dialog the moment an update Error arrived.
        if (createState is CreateServiceCompanyState.Success ||
            updateState is UpdateServiceCompanyState.Success ||
            deleteState is DeleteServiceCompanyState.Success
        ) {
            // All three dialogs are closed whichever operation succeeded, since only one is
            // expected to be open.
            showAddDialog.value = false
            showEditDialog.value = null
            showDeleteDialog.value = null
            viewModel.resetCreateServiceCompanyState()
            viewModel.resetUpdateServiceCompanyState()
            viewModel.resetDeleteServiceCompanyState()
            // Clearing search results means the next add dialog does not show the previous hits.
            // Its keyword and selection start empty anyway, because that dialog leaves composition
            // when closed.
            viewModel.resetCompanySearchState()
            // The list is reloaded from the server rather than patched locally, so it reflects
            // what the server saved.
            viewModel.getServiceCompanies()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("服务公司") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigate("metal_supervision", ServiceCompanyListBackNavOptions) }) {
                        // Back navigates to metal_supervision with
                        // ServiceCompanyListBackNavOptions instead of calling popBackStack.
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = RefreshServiceCompaniesAction(viewModel)) {
                        // The same refresh action object also backs the retry button in the error
                        // state.
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                // The FAB's handler is built from showAddDialog, the flag that gates
                // AddServiceCompanyDialog below.
                Icon(Icons.Default.Add, contentDescription = "添加服务公司")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Capturing the state in a val allows smart casts in each branch. Any state not listed
            // draws nothing inside the Box.
            when (val state = serviceCompaniesState) {
                is ServiceCompaniesState.Loading -> CircularProgressIndicator()
                is ServiceCompaniesState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // Retry runs the same action as the toolbar refresh button.
                    Button(onClick = RefreshServiceCompaniesAction(viewModel)) { Text("重试") }
                }
                is ServiceCompaniesState.Success -> if (state.serviceCompanies.isEmpty()) {
                    // An empty successful load shows a message instead of an empty LazyColumn.
                    Text("暂无服务公司")
                } else {
                    // The row builder receives the two holders that the edit and delete dialogs
                    // below read.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = ServiceCompanyListContent(state, showEditDialog, showDeleteDialog)
                    )
                }
                else -> {}
            }
        }
    }

    if (showAddDialog.value) {
        // errorMessage is non-null only while createState is Error. Dismissing resets the create
        // and search states, so reopening shows neither the old error nor old results. The success
        // effect does the same after an add.
        AddServiceCompanyDialog(
            viewModel = viewModel,
            errorMessage = (createState as? CreateServiceCompanyState.Error)?.message,
            onDismiss = {
                showAddDialog.value = false
                viewModel.resetCreateServiceCompanyState()
                viewModel.resetCompanySearchState()
            }
        )
    }

    showEditDialog.value?.let { serviceCompany ->
        var expiryDate by remember(serviceCompany) { mutableStateOf(serviceCompany.expiryDate ?: "") }
        // remember keyed on the item resets both drafts when a different company is chosen. Null
        // fields start as empty text.
        var description by remember(serviceCompany) { mutableStateOf(serviceCompany.description ?: "") }
        // Resetting the update state on dismiss keeps an old Error from showing the next time an
        // edit dialog opens.
        val dismiss = {
            showEditDialog.value = null
            viewModel.resetUpdateServiceCompanyState()
        }
        // The dialog closes only through dismiss or the success effect. A failed save leaves it
        // open with the error shown.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("编辑 ${serviceCompany.serviceCompanyName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The date is not parsed or checked here. On save it is trimmed and blank
                    // becomes null, so "  " clears the expiry date.
                    OutlinedTextField(
                        value = expiryDate,
                        onValueChange = { expiryDate = it },
                        label = { Text("到期日期（yyyy-MM-dd）") },
                        singleLine = true
                    )
                    // Description is trimmed on save but sent as an empty string, not null, unlike
                    // the add dialog, which turns blank into null.
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                    (updateState as? UpdateServiceCompanyState.Error)?.let {
                        // This shows the update error inside the dialog that caused it.
                        Text(it.message, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateServiceCompany(serviceCompany.id, expiryDate.trim().ifEmpty { null }, description.trim())
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
        )
    }

    // Confirming sends only the item id. The dialog closes on cancel, outside tap, or when the
    // success effect clears the holder.
    showDeleteDialog.value?.let { serviceCompany ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("确认删除") },
            text = {
                Column {
                    Text("确定要删除服务公司“${serviceCompany.serviceCompanyName}”吗？")
                    (deleteState as? DeleteServiceCompanyState.Error)?.let {
                        // A failed delete keeps the dialog open, with the message under the
                        // question.
                        Text(it.message, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteServiceCompany(serviceCompany.id) }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("取消") } }
        )
    }
}

/**
 * 服务公司卡片：名称、到期日期（已过期时标出）、描述，带编辑和删除按钮
 */
@Composable
internal fun ServiceCompanyCard(serviceCompany: ServiceCompanyItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The card shows fields straight from the item and computes nothing itself.
    Card(modifier = Modifier.fillMaxWidth()) {
        // Only the start edge is padded, so the icon buttons sit against the card's end edge.
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text the width left after the icon buttons. Vertical padding
            // sits here so the buttons are not pushed inward.
            Column(modifier = Modifier.weight(1f).padding(vertical = 16.dp)) {
                Text(serviceCompany.serviceCompanyName, style = MaterialTheme.typography.titleMedium)
                // The date line appears only when expiryDate is non-null. The item's isExpired
                // flag alone picks the suffix and the error colour.
                serviceCompany.expiryDate?.let {
                    Text(
                        "到期日期：$it" + if (serviceCompany.isExpired) "（已过期）" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (serviceCompany.isExpired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                    )
                }
                // A null or empty description adds no line.
                serviceCompany.description?.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * 添加服务公司：按名称搜索已注册的企业，选中一家后添加
 */
@Composable
private fun AddServiceCompanyDialog(viewModel: ServiceCompanyViewModel, errorMessage: String?, onDismiss: () -> Unit) {
    // Search state lives in the view model, so the parent can reset it on dismiss and after a
    // successful add.
    val searchState by viewModel.companySearchState.collectAsState()
    // These drafts are remembered inside the dialog and are lost when it leaves composition, so
    // each opening starts empty.
    var keyword by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<CompanySearchItem?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加服务公司") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = keyword,
                        onValueChange = { keyword = it },
                        label = { Text("企业名称") },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // Searching happens only on this button. The trimmed keyword is sent as is,
                    // even when empty.
                    TextButton(onClick = { viewModel.searchCompanies(keyword.trim()) }) { Text("搜索") }
                }
                when (val state = searchState) {
                    is ServiceCompanySearchState.Loading -> CircularProgressIndicator()
                    is ServiceCompanySearchState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    is ServiceCompanySearchState.Success -> if (state.companies.isEmpty()) {
                        Text("未找到企业")
                    } else {
                        // Selection is matched by id. The radio has no handler, so clicking the
                        // row selects. A new search does not clear selected, so a company missing
                        // from the new results can still be added.
                        state.companies.forEach { company ->
                            ListItem(
                                headlineContent = { Text(company.name) },
                                leadingContent = { RadioButton(selected = selected?.id == company.id, onClick = null) },
                                modifier = Modifier.clickable { selected = company }
                            )
                        }
                    }
                    else -> {}
                }
                // On add, only the chosen company's name is sent, and a blank description becomes
                // null. The add button stays disabled until a company is picked.
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                // This is the create error passed in by the parent, shown until dismissal or
                // success resets it.
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selected?.let { viewModel.createServiceCompany(it.name, description.trim().ifEmpty { null }) } },
                enabled = selected != null
            ) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
