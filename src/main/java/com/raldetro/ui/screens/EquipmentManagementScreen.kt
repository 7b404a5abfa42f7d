/*
 * Lists the units so the user can pick one and open its equipment tree. A UnitsViewModel built on
 * an API service loads the units once on entry. The screen then shows a spinner, an error with a
 * retry button, an empty hint, or a lazy list of unit cards. Tapping a card navigates to the
 * unit_equipments route with the unit's id and name.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel

/**
 * 设备管理：选择机组，进入该机组的设备树
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquipmentManagementScreen(navController: NavController) {
    val context = LocalContext.current
    // Remembered, so the preferences wrapper and API service are created once while the screen
    // stays in composition.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory only runs when this ViewModelStoreOwner has no UnitsViewModel yet; on later
    // compositions the same instance is returned.
    val unitsViewModel: UnitsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { UnitsViewModel(apiService) }
        }
    )
    val unitsState by unitsViewModel.unitsState.collectAsState()

    // Keyed on the Kotlin Unit object, which never changes, so the load runs once when the screen
    // enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        unitsViewModel.getUnits()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设备管理") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // A local val lets the branches smart-cast, because unitsState is a delegated
            // property.
            when (val state = unitsState) {
                is UnitsState.Loading -> CircularProgressIndicator()
                is UnitsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { unitsViewModel.getUnits() }) { Text("重试") }
                }
                is UnitsState.Success -> if (state.units.isEmpty()) {
                    Text("暂无机组，请先在企业管理中添加机组")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The heading is its own list item, so it scrolls with the cards.
                        item { Text("请选择机组", style = MaterialTheme.typography.titleMedium) }
                        // Rows are keyed by unit id, so each row keeps its identity when the list
                        // changes.
                        items(state.units, key = { it.id }) { unit ->
                            Card(
                                onClick = { navController.navigate("unit_equipments/${unit.id}/${unit.name}") },
                                modifier = Modifier.fillMaxWidth(),
                                content = UnitSelectorRowContent(unit, 0)
                            )
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
