/*
 * Shows the stored parameter values of one equipment, read-only. EquipmentViewModel fetches them
 * when the screen opens or equipmentId changes. A Success result is mapped into
 * EquipmentSpecValueListItem rows, and each row is drawn as a card with the parameter name and its
 * value plus unit. The loading, error-with-retry and empty states share the centred box.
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
import androidx.compose.foundation.lazy.items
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
import com.raldetro.viewmodel.EquipmentSpecValuesState
import com.raldetro.viewmodel.EquipmentViewModel

/**
 * 设备的参数值列表：参数名、值、单位。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentSpecValuesListScreen(navController: NavController, equipmentId: Int, equipmentName: String) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory is only used when this ViewModelStoreOwner has no EquipmentViewModel yet;
    // otherwise the existing instance and its state are returned.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val specValuesState by equipmentViewModel.equipmentSpecValuesState.collectAsState()

    // Restarts when equipmentId changes, so a new id triggers a fresh fetch.
    LaunchedEffect(equipmentId) {
        equipmentViewModel.getEquipmentSpecValues(equipmentId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$equipmentName - 设备参数") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // A local val lets the branches smart-cast, because specValuesState is a delegated
            // property.
            when (val state = specValuesState) {
                is EquipmentSpecValuesState.Loading -> CircularProgressIndicator()
                is EquipmentSpecValuesState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { equipmentViewModel.getEquipmentSpecValues(equipmentId) }) { Text("重试") }
                }
                is EquipmentSpecValuesState.Success -> {
                    // The mapping runs on each recomposition while in Success and keeps only the
                    // fields a row needs.
                    val items = state.specValues.map {
                        EquipmentSpecValueListItem(it.valueId, it.specId, it.specName, it.specUnit, it.value)
                    }
                    if (items.isEmpty()) {
                        Text("暂无参数")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Rows are keyed by specId, so each parameter must appear at most
                            // once; LazyColumn throws on a duplicate key.
                            items(items, key = { it.specId }) { item ->
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Row(modifier = Modifier.padding(16.dp)) {
                                        Text(item.specName, modifier = Modifier.weight(1f))
                                        // A null value shows 未填写, and a null unit adds nothing.
                                        // For example, value "12" with unit "MPa" gives "12 MPa",
                                        // and a null value with unit "MPa" gives "未填写 MPa".
                                        Text((item.value ?: "未填写") + (item.unit?.let { " $it" } ?: ""))
                                    }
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
