/*
 * Shows the equipment of one special-equipment category. It observes the equipment tree state of
 * EquipmentViewModel, flattens every node with its descendants, drops duplicate ids, and keeps the
 * nodes whose categoryName equals the route argument. One remembered refresh object, built from
 * the view model, is invoked once on entry and again from the top-bar refresh button and the retry
 * button. The tree state chooses what is shown: a spinner for Idle or Loading, the message with a
 * retry button for Error, and for Success either an empty-state text or the filtered list.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Equipment
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel

/**
 * 某一类特种设备的列表：从设备树中（含子设备）找出类别名相同的设备
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpecialEquipmentListScreen(navController: NavController, categoryName: String) {
    val context = LocalContext.current
    // remember keeps a single PreferencesManager and API service across recompositions instead of
    // building new ones on every pass.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when this owner has no EquipmentViewModel yet, so recompositions reuse
    // the existing instance together with the apiService it captured the first time.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val equipmentTreeState by equipmentViewModel.equipmentTreeState.collectAsState()
    val filteredEquipments = remember { mutableStateOf<List<Equipment>>(emptyList()) }
    // Being remembered, the same refresh object serves the initial effect and both buttons.
    val refresh = remember { SpecialEquipmentTreeRefresh(equipmentViewModel) }

    // With Unit as the key, this runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { refresh() }

    // This re-runs each time the tree state changes. A state that is not Success leaves the
    // previous filtered list untouched. distinctBy keeps the first node for each id, so a node
    // that appears twice is listed once. The category match is exact string equality.
    LaunchedEffect(equipmentTreeState) {
        // Flattening is depth-first with each parent placed before its children. For example, A
        // with child B, and B with child C, gives [A, B, C]. A null children list counts as no
        // children.
        fun flatten(equipments: List<Equipment>): List<Equipment> =
            equipments.flatMap { listOf(it) + flatten(it.children.orEmpty()) }
        (equipmentTreeState as? EquipmentTreeState.Success)?.let { state ->
            filteredEquipments.value = flatten(state.equipments).distinctBy { it.id }.filter { it.categoryName == categoryName }
        }
    }

    // The title shows the raw category name, which the caller passes in already decoded from the
    // route.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(categoryName) },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = refresh) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Idle shares the spinner with Loading, so no empty text appears before the first
            // result arrives.
            when (val state = equipmentTreeState) {
                is EquipmentTreeState.Loading, is EquipmentTreeState.Idle -> CircularProgressIndicator()
                is EquipmentTreeState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The message comes straight from the Error state. Retry calls the same
                    // refresh object that the top-bar button uses.
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = refresh) { Text("重试") }
                }
                is EquipmentTreeState.Success -> if (filteredEquipments.value.isEmpty()) {
                    // This text also shows for the frame between a new Success state and the
                    // effect that fills filteredEquipments.
                    Text("暂无该类特种设备")
                } else {
                    // The list content builder receives the MutableState itself rather than its
                    // current value.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = SpecialEquipmentListColumnContent(filteredEquipments, navController)
                    )
                }
            }
        }
    }
}
