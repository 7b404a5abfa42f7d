/*
 * Lets the user pick a unit from a dialog, search that unit's equipment and components by keyword,
 * and open the weld-location list of a result. Units are loaded once into UnitsViewModel and
 * listed in the picker, while the search runs in NondestructiveTestViewModel and its state drives
 * the result area. The picked unit and the picker's visibility are plain MutableState objects, so
 * UnitsLazyContent and UnitSelectClick can write them. UnitSelectClick also clears the old search
 * when a unit is chosen. A unit must be picked before the search button is enabled.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Unit
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentSearchState
import com.raldetro.viewmodel.NondestructiveTestViewModel
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel

/**
 * 无损检测：选择机组，按关键词搜索设备/部件，进入其焊口列表
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NondestructiveTestingScreen(navController: NavController) {
    val context = LocalContext.current
    // Remembered so the preferences wrapper and the API service are built once for this
    // composition instead of on every recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory only runs when no UnitsViewModel exists yet for this back-stack entry; later
    // recompositions get the existing instance, which keeps the apiService it was first given.
    val unitsViewModel: UnitsViewModel = viewModel(factory = viewModelFactory { initializer { UnitsViewModel(apiService) } })
    val ndtViewModel: NondestructiveTestViewModel = viewModel(
        factory = viewModelFactory { initializer { NondestructiveTestViewModel(apiService) } }
    )
    // Both flows are collected as Compose state, so each new units or search state recomposes the
    // screen.
    val unitsState by unitsViewModel.unitsState.collectAsState()
    val searchState by ndtViewModel.equipmentSearchState.collectAsState()
    // Kept as MutableState objects rather than delegated vars because they are passed to
    // UnitsLazyContent together with the view model.
    val selectedUnitState = remember { mutableStateOf<Unit?>(null) }
    val showUnitPickerState = remember { mutableStateOf(false) }
    var keyword by remember { mutableStateOf("") }

    // The key is written as kotlin.Unit because Unit in this file names the imported unit model; a
    // constant key makes the load run once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(kotlin.Unit) { unitsViewModel.getUnits() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("无损检测") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = { showUnitPickerState.value = true }, modifier = Modifier.fillMaxWidth()) {
                // Shows the chosen unit's name, or the prompt while nothing is chosen.
                Text(selectedUnitState.value?.let { "机组: ${it.name}" } ?: "选择机组")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    label = { Text("设备/部件关键词") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Disabled until a unit is picked; the keyword is trimmed, so "  pipe " is passed
                // as "pipe" and a blank field as an empty string.
                Button(
                    onClick = { selectedUnitState.value?.let { ndtViewModel.searchEquipment(it.id, keyword.trim()) } },
                    enabled = selectedUnitState.value != null,
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text("搜索") }
            }
            // Copied into a local val so the sealed state can be smart-cast; any other state
            // renders nothing here.
            when (val state = searchState) {
                is EquipmentSearchState.Loading -> CircularProgressIndicator()
                is EquipmentSearchState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is EquipmentSearchState.Success -> {
                    // The empty message appears above the list, which then has no rows.
                    if (state.equipments.isEmpty()) Text("未找到设备")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each card opens that item's weld locations; an item with id 12 and no
                        // component navigates to ndt_weld_locations/12/null.
                        items(state.equipments) { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // 没有部件时 componentId 为 null，路由中写作 "null"
                                    navController.navigate("ndt_weld_locations/${item.id}/${item.componentId}")
                                }
                            ) {
                                Text(item.displayName, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // The picker is drawn after the Scaffold, so it overlays the screen; dismissing or pressing
    // cancel only hides it and keeps the previous selection.
    if (showUnitPickerState.value) {
        // Its body follows the units load: the list when loaded, the error message on failure, and
        // a spinner in any other state.
        AlertDialog(
            onDismissRequest = { showUnitPickerState.value = false },
            title = { Text("选择机组") },
            text = {
                when (val state = unitsState) {
                    is UnitsState.Success -> LazyColumn(
                        modifier = Modifier.heightIn(max = 400.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = UnitsLazyContent(state, ndtViewModel, selectedUnitState, showUnitPickerState)
                    )
                    is UnitsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> CircularProgressIndicator()
                }
            },
            confirmButton = { TextButton(onClick = { showUnitPickerState.value = false }) { Text("取消") } }
        )
    }
}

/**
 * 选中机组并关闭选择框；机组变了，上一次的搜索结果不再适用。
 */
internal class UnitSelectClick(
    private val unit: Unit,
    private val ndtViewModel: NondestructiveTestViewModel,
    private val selectedUnitState: MutableState<Unit?>,
    private val showUnitPickerState: MutableState<Boolean>,
) : () -> kotlin.Unit {
    /**
     * Implementing the function type lets an instance serve directly as a click handler; all three
     * writes happen before the next recomposition, which then shows the new unit label, no dialog
     * and no results from the earlier search.
     */
    override fun invoke() {
        selectedUnitState.value = unit
        showUnitPickerState.value = false
        ndtViewModel.resetEquipmentSearchState()
    }
}
