/*
 * Keeps the default values of one spec parameter in screen state, with add, edit and delete
 * through shared catalogue dialogs. Nothing is loaded or written anywhere, so the list starts
 * empty each time. Three local states choose the open dialog. Rows set the edit and delete
 * holders, and each dialog's confirm callback rewrites the list and closes itself.
 * DefaultValueItemContent draws one row from a list and an index.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** 规格参数的一个默认值 */
data class DefaultValue(val id: Int, val value: String)

/**
 * 规格参数的默认值：新增、编辑、删除。ApiService 没有默认值接口，列表只保存在本页面中。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpecDefaultValuesScreen(navController: NavController, specId: Int, specName: String) {
    /**
     * Keyed on specId, so switching to another spec replaces the list with a new empty one instead
     * of keeping the previous spec's values.
     */
    val defaultValues = remember(specId) { mutableStateOf<List<DefaultValue>>(emptyList()) }
    val showAddDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf<DefaultValue?>(null) }
    val showDeleteDialog = remember { mutableStateOf<DefaultValue?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$specName - 默认值") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "新增默认值")
            }
        }
    ) { paddingValues ->
        if (defaultValues.value.isEmpty()) {
            // An empty list shows a placeholder instead of the LazyColumn.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text("暂无默认值")
            }
        } else {
            // The builder gets the list state and both holders, so rows can open the edit and
            // delete dialogs.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = DefaultValuesListBuilder(defaultValues, showEditDialog, showDeleteDialog)
            )
        }
    }

    if (showAddDialog.value) {
        // The new id is the current maximum plus one, or 1 when empty. For example, ids [1, 3]
        // give 4. After deleting 4, the next add gets 4 again, so ids are unique only among
        // current items.
        CatalogueNameDialog("新增默认值", "默认值", "", false, null, onDismiss = { showAddDialog.value = false }) { value ->
            defaultValues.value = defaultValues.value + DefaultValue((defaultValues.value.maxOfOrNull { it.id } ?: 0) + 1, value)
            showAddDialog.value = false
        }
    }
    /**
     * Editing maps over the list by id, so the value changes in place and keeps its position.
     */
    showEditDialog.value?.let { item ->
        CatalogueNameDialog("编辑默认值", "默认值", item.value, false, null, onDismiss = { showEditDialog.value = null }) { value ->
            defaultValues.value = defaultValues.value.map { if (it.id == item.id) it.copy(value = value) else it }
            showEditDialog.value = null
        }
    }
    showDeleteDialog.value?.let { item ->
        CatalogueDeleteDialog(item.value, null, onDismiss = { showDeleteDialog.value = null }) {
            // List minus drops the first element equal to item. Data class equality compares both
            // id and value, and ids are unique, so exactly that row is removed.
            defaultValues.value = defaultValues.value - item
            showDeleteDialog.value = null
        }
    }
}

/**
 * Renders items[index], so index must be in range for items. The two buttons only set the holders
 * that SpecDefaultValuesScreen reads to open its dialogs.
 */
@Composable
internal fun LazyItemScope.DefaultValueItemContent(
    items: List<DefaultValue>,
    index: Int,
    showEditDialog: MutableState<DefaultValue?>,
    showDeleteDialog: MutableState<DefaultValue?>
) {
    val item = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.value, modifier = Modifier.weight(1f))
            // The holder stores the row's item as it is now. The edit dialog starts from that
            // value and matches the row by its id.
            IconButton(onClick = { showEditDialog.value = item }) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = { showDeleteDialog.value = item }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
    }
}
