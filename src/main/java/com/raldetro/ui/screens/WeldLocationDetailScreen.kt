/*
 * Shows one equipment's code and the list of its weld locations. Each location appears as a card
 * with its number, an optional component, the photo name and an optional description. Two loads
 * run side by side: the equipment tree, used only to look up this equipment's code, and this
 * equipment's weld locations. Each is read from its own view-model state, so the code line and the
 * list load and fail independently.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.WeldLocationsState

/**
 * 设备代号和焊口编号界面：设备的代号及其全部焊口
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeldLocationDetailScreen(navController: NavController, equipmentId: Int, equipmentName: String) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    // The API service and view model are built as on the other screens: remembered, and created
    // through a factory on first use.
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val equipmentTreeState by equipmentViewModel.equipmentTreeState.collectAsState()
    val weldLocationsState by equipmentViewModel.weldLocationsState.collectAsState()

    // Keyed on equipmentId, so both loads run again if the screen is shown for another id.
    LaunchedEffect(equipmentId) {
        equipmentViewModel.getEquipmentTree()
        equipmentViewModel.getEquipmentWeldLocations(equipmentId)
    }
    // Null while the tree is not loaded or holds no item with this id. The code line then shows
    // its fallback text, as it also does for an equipment with no code.
    val equipment = (equipmentTreeState as? EquipmentTreeState.Success)?.equipments?.find { it.id == equipmentId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(equipmentName) },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("设备代号：${equipment?.code ?: "无"}", style = MaterialTheme.typography.titleMedium)
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Loading shows a spinner, Error shows a message with retry, and Success shows
                // either an empty notice or the list; any other state draws nothing.
                when (val state = weldLocationsState) {
                    is WeldLocationsState.Loading -> CircularProgressIndicator()
                    is WeldLocationsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        // Retry fetches only the weld locations; a failed tree load is not retried
                        // here.
                        Button(onClick = { equipmentViewModel.getEquipmentWeldLocations(equipmentId) }) { Text("重试") }
                    }
                    is WeldLocationsState.Success -> if (state.weldLocations.isEmpty()) {
                        Text("暂无焊口")
                    } else {
                        val weldLocations = state.weldLocations
                        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are built by index with no key, and their contentType comes
                            // from BindWeldLocationsItemsContentType over this list.
                            items(
                                count = weldLocations.size,
                                contentType = BindWeldLocationsItemsContentType(BindWeldLocationsItemsNullDefault, weldLocations)
                            ) { index ->
                                val weldLocation = weldLocations[index]
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.padding(16.dp)) {
                                        // The component code and description lines are shown only
                                        // when non-null, while the weld number and photo name are
                                        // always printed.
                                        Text("焊口编号：${weldLocation.weldNumber}", style = MaterialTheme.typography.titleMedium)
                                        weldLocation.componentCode?.let { Text("部件：$it", style = MaterialTheme.typography.bodySmall) }
                                        Text("照片：${weldLocation.photoName}", style = MaterialTheme.typography.bodySmall)
                                        weldLocation.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                    }
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
