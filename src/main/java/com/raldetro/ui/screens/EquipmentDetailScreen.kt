/*
 * Shows one node of an equipment tree. It finds the node by id in the tree that the view model
 * loads, then lists that node's direct children, or shows a not-found or no-children message. The
 * screen keeps its own state for the found node, its children and the dialog selections, and
 * collects the tree, category, create, update and delete states from the view model. Effects start
 * the tree and category loads. When a create, update or delete succeeds, its dialog closes, the
 * tree is requested again and that state is reset. The new tree re-runs the lookup effect, which
 * refreshes the node and its child list.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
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
 * Uses equipmentId to look up the node and equipmentName only as the app bar title, so the title
 * shows even before the tree arrives or when the id is not in it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentDetailScreen(
    navController: NavController,
    equipmentId: Int,
    equipmentName: String
) {
    val context = LocalContext.current
    // remember keeps one PreferencesManager and one API service while this call stays in
    // composition, instead of rebuilding them on every recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when the current ViewModelStoreOwner has no EquipmentViewModel yet;
    // otherwise the existing instance is returned, with the API service it was first built with.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    
    // Each state read through collectAsState recomposes the screen whenever the view model emits a
    // new value.
    val equipmentTreeState by equipmentViewModel.equipmentTreeState.collectAsState()
    
    // 获取当前设备
    val currentEquipment = remember { mutableStateOf<Equipment?>(null) }
    // Holds the found node's children; it stays empty until a Success tree contains the node.
    val childEquipments = remember { mutableStateOf<List<Equipment>>(emptyList()) }
    
    // Keyed on both the id and the tree state, so the lookup runs again after every tree reload,
    // including those requested after a create, update or delete.
    LaunchedEffect(equipmentId, equipmentTreeState) {
        // 在设备树中递归查找指定 id 的设备
        fun findEquipment(equipments: List<Equipment>, targetId: Int): Equipment? {
            // Depth-first, parent before children: for A(1) with children B(2) and C(3), where C
            // has child D(4), a search for 4 checks A, B, C, then D and returns D.
            for (eq in equipments) {
                if (eq.id == targetId) {
                    return eq
                }
                // isNullOrEmpty guards the !! below, so a node whose children is null is treated
                // as a leaf.
                if (!eq.children.isNullOrEmpty()) {
                    val found = findEquipment(eq.children!!, targetId)
                    // Returns the first match; if two nodes share an id, the one reached first in
                    // this order wins.
                    if (found != null) {
                        return found
                    }
                }
            }
            // Reached when no node in this list or below it matches.
            return null
        }

        // Any state other than Success leaves the previous node and children as they are, so a
        // reload in progress keeps the last values.
        if (equipmentTreeState is EquipmentTreeState.Success) {
            val equipment = findEquipment(
                (equipmentTreeState as EquipmentTreeState.Success).equipments,
                equipmentId
            )
            currentEquipment.value = equipment
            // A missing node gives null here and an empty child list, which the Success branch
            // below shows as the not-found message.
            childEquipments.value = equipment?.children ?: emptyList()
        }
    }
    
    // 加载树状结构
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition and fetches only if nothing was loaded yet,
        // so a tree the view model already holds is reused.
        if (equipmentTreeState is EquipmentTreeState.Idle) {
            equipmentViewModel.getEquipmentTree()
        }
    }
    
    // 设备管理状态
    val showAddDialog = remember { mutableStateOf(false) }
    // Holds the child being edited or deleted; null means the dialog is closed, so one value is
    // both the flag and the dialog's subject. Confirming a delete calls deleteEquipment with that
    // child's id, and the dialog then closes through the delete-success effect below.
    val showEditDialog = remember { mutableStateOf<Equipment?>(null) }
    val showDeleteDialog = remember { mutableStateOf<Equipment?>(null) }
    
    // Each mutation state feeds both its dialog's loading and error display and the success
    // effects below.
    val createEquipmentState by equipmentViewModel.createEquipmentState.collectAsState()
    val updateEquipmentState by equipmentViewModel.updateEquipmentState.collectAsState()
    val deleteEquipmentState by equipmentViewModel.deleteEquipmentState.collectAsState()
    val equipmentCategoriesState by equipmentViewModel.equipmentCategoriesState.collectAsState()
    
    // 加载设备类别列表
    LaunchedEffect(Unit) {
        // Requests categories once per entry into composition, whatever the current category state
        // is.
        equipmentViewModel.getEquipmentCategories()
    }
    
    // 当对话框显示时，确保类别列表已加载
    LaunchedEffect(showAddDialog.value, showEditDialog.value) {
        // Runs again when either dialog opens or closes, and retries only if categories were never
        // loaded or the last attempt failed, so a Loading or Success state is left alone.
        if (showAddDialog.value || showEditDialog.value != null) {
            if (equipmentCategoriesState is EquipmentCategoriesState.Idle ||
                equipmentCategoriesState is EquipmentCategoriesState.Error) {
                equipmentViewModel.getEquipmentCategories()
            }
        }
    }
    
    // 处理创建成功
    LaunchedEffect(createEquipmentState) {
        // On success the add dialog closes, and the tree is fetched again so the lookup effect
        // picks up the new child.
        if (createEquipmentState is CreateEquipmentState.Success) {
            showAddDialog.value = false
            equipmentViewModel.getEquipmentTree()
            // Called after the refresh so the old result does not stay in createEquipmentState
            // when the dialog is opened again.
            equipmentViewModel.resetCreateEquipmentState()
        }
    }
    
    // 处理更新成功
    LaunchedEffect(updateEquipmentState) {
        if (updateEquipmentState is UpdateEquipmentState.Success) {
            showEditDialog.value = null
            // Same sequence as for creation; clearing showEditDialog closes the edit dialog before
            // the reload.
            equipmentViewModel.getEquipmentTree()
            equipmentViewModel.resetUpdateEquipmentState()
        }
    }
    
    // 处理删除成功
    LaunchedEffect(deleteEquipmentState) {
        if (deleteEquipmentState is DeleteEquipmentState.Success) {
            showDeleteDialog.value = null
            // Clearing the selection closes the confirmation, and the reload drops the removed
            // child from childEquipments.
            equipmentViewModel.getEquipmentTree()
            equipmentViewModel.resetDeleteEquipmentState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = equipmentName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) {
                // The add button is always shown, but the dialog below appears only when the
                // current node was found.
                Icon(Icons.Default.Add, contentDescription = "新增设备")
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Idle and any other state draw nothing inside the padded column.
            when (equipmentTreeState) {
                is EquipmentTreeState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                
                is EquipmentTreeState.Success -> {
                    // The tree loaded, but no node in it has this id.
                    if (currentEquipment.value == null) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Error,
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "设备不存在",
                                    style = MaterialTheme.typography.titleLarge
                                )
                            }
                        }
                    } else if (childEquipments.value.isEmpty()) {
                        // 叶子节点，没有子设备
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // getEquipmentIcon picks the icon from the node's category name.
                                Icon(
                                    imageVector = getEquipmentIcon(currentEquipment.value?.categoryName),
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "该设备下无子设备",
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "这是末级设备",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    } else {
                        // 显示子设备列表
                        // 本地状态用于展开/收起
                        val expandedEquipmentId = remember { mutableStateOf<Int?>(null) }
                        
                        // expandedEquipmentId is remembered inside this branch, so it is lost
                        // whenever the branch leaves composition, for example while a reload
                        // passes through Loading. After that, no child is expanded.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Receives the state holders themselves rather than their values. Its
                            // callbacks open the edit or delete dialog by storing the chosen
                            // child.
                            EquipmentChildItems(
                                equipments = childEquipments,
                                expandedId = expandedEquipmentId,
                                navController = navController,
                                onEditClick = { showEditDialog.value = it },
                                onDeleteClick = { showDeleteDialog.value = it }
                            )
                        }
                    }
                }
                
                is EquipmentTreeState.Error -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.Error,
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Shows the view model's error text; the retry button below requests
                            // the whole tree again.
                            Text(
                                text = (equipmentTreeState as EquipmentTreeState.Error).message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Button(onClick = {
                                equipmentViewModel.getEquipmentTree()
                            }) {
                                Text("重试")
                            }
                        }
                    }
                }
                
                else -> {}
            }
        }
    }
    
    // 新增设备对话框
    if (showAddDialog.value && currentEquipment.value != null) {
        // Keyed on the add flag, which is always true while this block is composed. It therefore
        // runs each time the dialog enters composition and repeats the category check of the
        // effect above.
        LaunchedEffect(showAddDialog.value) {
            if (showAddDialog.value) {
                if (equipmentCategoriesState is EquipmentCategoriesState.Idle ||
                    equipmentCategoriesState is EquipmentCategoriesState.Error) {
                    equipmentViewModel.getEquipmentCategories()
                }
            }
        }
        
        // New children always get this screen's equipmentId as their parent, and the dialog
        // receives this node's unit.
        AddEquipmentDialog(
            unit = currentEquipment.value?.unit,
            parentId = equipmentId,
            categories = if (equipmentCategoriesState is EquipmentCategoriesState.Success) {
                (equipmentCategoriesState as EquipmentCategoriesState.Success).categories
            } else {
                // The dialog gets an empty list until categories load. isLoading also counts a
                // category load in progress, not just the create call. onConfirm passes categoryId
                // as a string, or null when no category is chosen.
                emptyList()
            },
            isLoading = createEquipmentState is CreateEquipmentState.Loading ||
                equipmentCategoriesState is EquipmentCategoriesState.Loading,
            errorMessage = when (val currentState = createEquipmentState) {
                is CreateEquipmentState.Error -> currentState.message
                else -> null
            },
            onDismiss = { showAddDialog.value = false },
            onConfirm = { name, code, remark, categoryId ->
                equipmentViewModel.createEquipmentChild(
                    parentId = equipmentId,
                    name = name,
                    code = code,
                    category = categoryId?.toString(),
                    description = remark
                )
            }
        )
    }
    
    // 编辑设备对话框
    showEditDialog.value?.let { equipment ->
        EditEquipmentDialog(
            equipment = equipment,
            unit = currentEquipment.value?.unit,
            categories = if (equipmentCategoriesState is EquipmentCategoriesState.Success) {
                (equipmentCategoriesState as EquipmentCategoriesState.Success).categories
            } else {
                // The category list is built as for the add dialog. The unit passed in belongs to
                // this screen's node, not the edited child. Dismissing the dialog also resets the
                // update state, so an old error is not shown when it opens again.
                emptyList()
            },
            isLoading = updateEquipmentState is UpdateEquipmentState.Loading,
            errorMessage = when (val currentState = updateEquipmentState) {
                is UpdateEquipmentState.Error -> currentState.message
                else -> null
            },
            onDismiss = { showEditDialog.value = null; equipmentViewModel.resetUpdateEquipmentState() },
            onConfirm = { name, code, remark, categoryId ->
                equipmentViewModel.updateEquipment(
                    equipmentId = equipment.id,
                    name = name,
                    code = code,
                    category = categoryId?.toString(),
                    description = remark
                )
            }
        )
    }
    
    // 删除确认对话框
    showDeleteDialog.value?.let { equipment ->
        DeleteEquipmentDialog(
            equipment = equipment,
            isLoading = deleteEquipmentState is DeleteEquipmentState.Loading,
            errorMessage = when (val currentState = deleteEquipmentState) {
                is DeleteEquipmentState.Error -> currentState.message
                else -> null
            },
            onDismiss = { showDeleteDialog.value = null },
            onConfirm = {
                equipmentViewModel.deleteEquipment(equipment.id)
            }
        )
    }
}
