/*
 * Edits an equipment's value for each spec parameter of its category. On entry it requests the
 * category's specs and the equipment's current values. The specs decide which fields are shown,
 * while the values fill a map from spec id to text. Each field edits that map, and Save sends the
 * whole map with its ids turned into string keys. A Success save resets the save state and pops
 * back. Save stays disabled until the specs have loaded and while a save is Loading.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableStateMapOf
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
import com.raldetro.viewmodel.EquipmentSpecsState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.SaveSpecValuesState

/**
 * 编辑设备在其类别各规格参数上的值并保存；保存成功后返回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentSpecValuesScreen(navController: NavController, equipmentId: Int, equipmentName: String, categoryId: Int) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory is only used when this ViewModelStoreOwner has no EquipmentViewModel yet;
    // otherwise the existing instance and its states are returned.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    val specsState by equipmentViewModel.equipmentSpecsState.collectAsState()
    val specValuesState by equipmentViewModel.equipmentSpecValuesState.collectAsState()
    val saveSpecValuesState by equipmentViewModel.saveSpecValuesState.collectAsState()
    // 规格参数 id -> 输入的值
    val values = remember { mutableStateMapOf<Int, String>() }

    // Keyed on the Kotlin Unit object, so both requests are made once per entry; a later change of
    // categoryId or equipmentId does not fetch again.
    LaunchedEffect(Unit) {
        equipmentViewModel.getEquipmentSpecs(categoryId)
        equipmentViewModel.getEquipmentSpecValues(equipmentId)
    }
    // Runs each time the values state changes. On Success it copies the non-null values into the
    // map, replacing any text typed for those ids, and leaves ids with a null value or no entry as
    // they are.
    LaunchedEffect(specValuesState) {
        (specValuesState as? EquipmentSpecValuesState.Success)?.specValues?.forEach { item ->
            item.value?.let { values[item.specId] = it }
        }
    }
    // The state is reset before leaving, so this Success is acted on once.
    LaunchedEffect(saveSpecValuesState) {
        if (saveSpecValuesState is SaveSpecValuesState.Success) {
            equipmentViewModel.resetSaveSpecValuesState()
            navController.popBackStack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$equipmentName - 编辑参数") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    TextButton(
                        onClick = { equipmentViewModel.saveEquipmentSpecValues(equipmentId, values.mapKeys { it.key.toString() }) },
                        enabled = specsState is EquipmentSpecsState.Success && saveSpecValuesState !is SaveSpecValuesState.Loading
                    ) { Text("保存") }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            (saveSpecValuesState as? SaveSpecValuesState.Error)?.let {
                // Save errors are shown above the field list, outside the centred box.
                Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A local val lets the branches smart-cast, because specsState is a delegated
                // property.
                when (val state = specsState) {
                    is EquipmentSpecsState.Loading -> CircularProgressIndicator()
                    is EquipmentSpecsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        Button(onClick = { equipmentViewModel.getEquipmentSpecs(categoryId) }) { Text("重试") }
                    }
                    is EquipmentSpecsState.Success -> if (state.specs.isEmpty()) {
                        Text("该类别暂无规格参数")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Fields come from the specs, not from the stored values. A stored
                            // value whose spec is not in this list stays in the map and is sent on
                            // save, but is not shown.
                            items(state.specs, key = { it.id }) { spec ->
                                OutlinedTextField(
                                    value = values[spec.id] ?: "",
                                    onValueChange = { values[spec.id] = it },
                                    label = { Text(spec.name + (spec.unit?.let { " ($it)" } ?: "")) },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
