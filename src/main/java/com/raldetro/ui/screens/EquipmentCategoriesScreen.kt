/*
 * Manages equipment categories: it lists them and supports add, rename, delete, reorder, a server
 * refresh and loading a default set. The screen creates an EquipmentViewModel with the API service
 * and the app database and requests the categories once. It copies every Success list into the
 * local categories state, and that state is what the list draws and what the reorder handler
 * changes. Four view model flows each drive one part: the list flow drives the body, and the
 * create, update and delete flows drive one dialog each. Each of those three closes its dialog and
 * resets its state on Success. SwipeableCategoryItem combines a drag handle, up/down buttons and a
 * swipe row, and CatalogueNameDialog serves both adding and renaming.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.rememberUpdatedState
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
import com.raldetro.api.EquipmentCategory
import com.raldetro.api.RetrofitClient
import com.raldetro.database.AppDatabase
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateCategoryState
import com.raldetro.viewmodel.DeleteCategoryState
import com.raldetro.viewmodel.EquipmentCategoriesState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UpdateCategoryState
import kotlin.math.roundToInt

/**
 * 设备类别：列表（本地缓存，与服务器同步）、新增、编辑、删除、拖动或上移/下移排序、初始化默认类别。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentCategoriesScreen(navController: NavController) {
    // The context is used to build the preferences and to open the database through
    // AppDatabase.getDatabase.
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // Unlike the photo screen, this view model is built with the database as well as the API
    // service.
    val database = remember { AppDatabase.getDatabase(context) }
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService, database) }
        }
    )
    // All four flows are collected here so that every dialog and the body recompose whenever any
    // operation changes state.
    val categoriesState by equipmentViewModel.equipmentCategoriesState.collectAsState()
    val createCategoryState by equipmentViewModel.createCategoryState.collectAsState()
    val updateCategoryState by equipmentViewModel.updateCategoryState.collectAsState()
    val deleteCategoryState by equipmentViewModel.deleteCategoryState.collectAsState()

    // 排序时先在本地移动，再由服务器的结果覆盖
    val categories = remember { mutableStateOf<List<EquipmentCategory>>(emptyList()) }
    // Holds the index of the row being dragged, or null when no drag is active. It is passed down
    // to every row and changed only through DraggedIndexSetter.
    val draggedIndex = remember { mutableStateOf<Int?>(null) }
    // showAddDialog is a plain flag, while the edit and delete flags hold the category they act
    // on; null means that dialog is closed.
    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf<EquipmentCategory?>(null) }
    val showDeleteDialog = remember { mutableStateOf<EquipmentCategory?>(null) }

    // A Unit key makes the request run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        equipmentViewModel.getEquipmentCategories()
    }
    // Only Success replaces the local list. Loading and Error leave the last list in place, and
    // any locally moved order is overwritten as soon as a new Success arrives.
    LaunchedEffect(categoriesState) {
        (categoriesState as? EquipmentCategoriesState.Success)?.let { categories.value = it.categories }
    }
    // The reset after closing returns the flow to its idle value, so the next create starts from
    // that value rather than from the old Success. The update and delete effects below follow the
    // same pattern.
    LaunchedEffect(createCategoryState) {
        if (createCategoryState is CreateCategoryState.Success) {
            showAddDialog.value = false
            equipmentViewModel.resetCreateCategoryState()
        }
    }
    LaunchedEffect(updateCategoryState) {
        if (updateCategoryState is UpdateCategoryState.Success) {
            showEditDialog.value = null
            equipmentViewModel.resetUpdateCategoryState()
        }
    }
    LaunchedEffect(deleteCategoryState) {
        if (deleteCategoryState is DeleteCategoryState.Success) {
            showDeleteDialog.value = null
            equipmentViewModel.resetDeleteCategoryState()
        }
    }

    // The top bar offers loading the default categories and a refresh that syncs from the server,
    // and the floating button opens the add dialog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设备类别") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    TextButton(onClick = { equipmentViewModel.initializeDefaultCategories() }) {
                        Text("初始化默认")
                    }
                    IconButton(onClick = { equipmentViewModel.syncEquipmentCategoriesFromServer() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "新增类别")
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // The local val is needed to smart-cast the delegated state so that message can be
            // read in the Error branch.
            val state = categoriesState
            // Branch order matters. Error wins even when a cached list exists, and a non-empty
            // local list is shown in every other state. For example, during a refresh the state is
            // Loading but five cached categories still appear. The empty text shows only for
            // Success with nothing cached, and the spinner covers the remaining cases.
            when {
                state is EquipmentCategoriesState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // Retry calls the server sync rather than getEquipmentCategories.
                    Button(onClick = { equipmentViewModel.syncEquipmentCategoriesFromServer() }) { Text("重试") }
                }
                // 刷新期间仍显示已有列表，拖动中的行不会消失
                categories.value.isNotEmpty() -> {
                    // The list read in this composition is captured once, so every row and every
                    // key in this pass see the same list.
                    val items = categories.value
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A row's key comes from CategoryIdKey, or from its index when that
                        // returns null. Stable keys keep each row's remembered state with its
                        // category while rows move, instead of with the slot.
                        items(count = items.size, key = { index -> CategoryIdKey(items[index]) ?: index }) { index ->
                            ReorderableCategoryItemContent(
                                items = items,
                                itemIndex = index,
                                categories = items,
                                draggedIndex = draggedIndex.value,
                                onDraggedIndexChange = DraggedIndexSetter(draggedIndex),
                                onReorder = ReorderCategoriesAction(equipmentViewModel, categories),
                                onCategoryClick = NavigateToCategoryEquipmentSpecs(navController),
                                onEditClick = CategoryEditAction(showEditDialog),
                                onDeleteClick = CategoryDeleteAction(showDeleteDialog),
                                onSpecsClick = NavigateToEquipmentSpecs(navController)
                            )
                        }
                    }
                }
                // Reached only when the local list is empty, because a non-empty list is caught by
                // the branch above.
                state is EquipmentCategoriesState.Success -> Text("暂无设备类别")
                else -> CircularProgressIndicator()
            }
        }
    }

    // Dismissing also resets the create state, so an old error message is not shown the next time
    // the dialog opens.
    if (showAddDialog.value) {
        CatalogueNameDialog(
            title = "新增类别",
            label = "类别名称",
            initial = "",
            isLoading = createCategoryState is CreateCategoryState.Loading,
            errorMessage = (createCategoryState as? CreateCategoryState.Error)?.message,
            onDismiss = {
                showAddDialog.value = false
                equipmentViewModel.resetCreateCategoryState()
            },
            onConfirm = { equipmentViewModel.createCategory(it) }
        )
    }
    // The edit dialog starts with the category's current name and sends the new name to
    // updateCategory with that category's id.
    showEditDialog.value?.let { category ->
        CatalogueNameDialog(
            title = "编辑类别",
            label = "类别名称",
            initial = category.name,
            isLoading = updateCategoryState is UpdateCategoryState.Loading,
            errorMessage = (updateCategoryState as? UpdateCategoryState.Error)?.message,
            onDismiss = {
                showEditDialog.value = null
                equipmentViewModel.resetUpdateCategoryState()
            },
            onConfirm = { equipmentViewModel.updateCategory(category.id, it) }
        )
    }
    // The delete dialog shows the server's error, if any, under the question and stays open until
    // it is dismissed or the delete succeeds.
    showDeleteDialog.value?.let { category ->
        CatalogueDeleteDialog(
            name = category.name,
            errorMessage = (deleteCategoryState as? DeleteCategoryState.Error)?.message,
            onDismiss = {
                showDeleteDialog.value = null
                equipmentViewModel.resetDeleteCategoryState()
            },
            onConfirm = { equipmentViewModel.deleteCategory(category.id) }
        )
    }
}

/**
 * 类别行：按住左侧把手上下拖动即上移/下移，左滑露出编辑、删除。
 */
@Composable
internal fun SwipeableCategoryItem(
    category: EquipmentCategory,
    isDragging: Boolean,
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onSpecsClick: () -> Unit
) {
    // totalDragAmount is shared by the start, move and end handlers of one drag gesture, and
    // lastMoveTime is passed to the move handler. Both live across recompositions of this row.
    val totalDragAmount = remember { mutableStateOf(0f) }
    val lastMoveTime = remember { mutableStateOf(0L) }
    // 行移动后索引改变，手势中始终调用最新的回调
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnMoveUp by rememberUpdatedState(onMoveUp)
    val currentOnMoveDown by rememberUpdatedState(onMoveDown)
    // Wrapping the card in CatalogueSwipeRow lets a horizontal swipe reveal edit and delete, while
    // the handle below takes vertical drags.
    CatalogueSwipeRow(onEdit = onEditClick, onDelete = onDeleteClick) {
        // The card's elevation rises from 1.dp to 8.dp while this row is the one being dragged.
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 8.dp else 1.dp)
        ) {
            Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = "拖动排序",
                    modifier = Modifier.padding(8.dp).pointerInput(Unit) {
                        // pointerInput(Unit) never restarts, so the handlers built here keep the
                        // values from the first composition. That is why they call the currentOn…
                        // wrappers rather than the parameters. The same end handler is used for
                        // both end and cancel, so an interrupted drag finishes the same way.
                        val dragEnd = DragEndHandler({ currentOnDragEnd() }, totalDragAmount)
                        // Vertical drags are detected only on the handle icon, so tapping the rest
                        // of the card and swiping it sideways behave as before.
                        detectVerticalDragGestures(
                            onDragStart = DragStartHandler({ currentOnDragStart() }, totalDragAmount),
                            onDragEnd = dragEnd,
                            onDragCancel = dragEnd,
                            onVerticalDrag = ReorderDragHandler({ currentOnMoveDown() }, { currentOnMoveUp() }, totalDragAmount, lastMoveTime)
                        )
                    }
                )
                // The name takes all the space left over, pushing the arrow and specs buttons to
                // the end of the row.
                Text(category.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The arrow buttons use the parameters directly, because a click handler is
                // replaced on each recomposition and so already sees the latest callback.
                IconButton(onClick = onMoveUp) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移") }
                IconButton(onClick = onMoveDown) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移") }
                TextButton(onClick = onSpecsClick) { Text("规格") }
            }
        }
    }
}

/**
 * 左滑露出编辑、删除按钮的行。
 */
@Composable
internal fun CatalogueSwipeRow(onEdit: () -> Unit, onDelete: () -> Unit, content: @Composable () -> Unit) {
    // The density converts the 112.dp reveal width to pixels; for example, a density of 2.0 gives
    // 224 px.
    val density = LocalDensity.current
    val maxOffset = 112.dp
    // Holds the current horizontal shift of the foreground in pixels, where 0 means the row is
    // closed.
    val offsetX = remember { mutableStateOf(0f) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // The action row sits behind the content and uses matchParentSize, so it takes the
        // content's height and places its buttons at the end.
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both buttons move the row back to 0 before calling their action, so the row is
            // closed when a dialog opens.
            IconButton(onClick = { offsetX.value = 0f; onEdit() }) {
                Icon(Icons.Default.Edit, contentDescription = "编辑")
            }
            IconButton(onClick = { offsetX.value = 0f; onDelete() }) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
        // As the later child, this box is drawn on top of the buttons. The lambda form of offset
        // applies offsetX at layout time, so a drag moves the content without recomposing it.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // Like the drag handle, this gesture block keys on Unit and never restarts.
                    // The drag-end handler receives the reveal width already converted to pixels.
                    detectHorizontalDragGestures(
                        onDragEnd = ResetSwipeAction(with(density) { maxOffset.toPx() }, offsetX),
                        onHorizontalDrag = SwipeDragHandler(density, maxOffset, offsetX)
                    )
                }
        ) {
            content()
        }
    }
}

/**
 * 输入一个名称的对话框（新增、编辑共用）；出错时保持打开并显示服务器的消息。
 */
@Composable
internal fun CatalogueNameDialog(
    title: String,
    label: String,
    initial: String,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // initial is read only on the first composition, so later changes to it do not replace text
    // the user has typed.
    var name by remember { mutableStateOf(initial) }
    // Confirm sends the trimmed name, for example "  Pump " becomes "Pump". It is disabled while
    // the name is blank or an operation is loading, so a name made only of spaces cannot be sent.
    // The dialog does not close itself; the caller closes it on success.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(label) }, singleLine = true)
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank() && !isLoading) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Asks for confirmation before deleting the named item and shows the caller's error message, if
 * any, under the question. Tapping outside the dialog and Cancel both call onDismiss.
 */
@Composable
internal fun CatalogueDeleteDialog(name: String, errorMessage: String?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确认删除") },
        text = {
            Column {
                Text("确定要删除“$name”吗？")
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
