/*
 * Loads the test history for one weld location through NondestructiveTestViewModel and shows the
 * location's name followed by one card per test record. The screen reacts only to
 * weldLocationHistoryState: Loading shows a spinner, Error shows its message, Success shows the
 * header and list, and any other state shows nothing. Card contents come from RecordCardContent.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.NondestructiveTestViewModel
import com.raldetro.viewmodel.WeldLocationHistoryState

/**
 * 焊口检测历史：该焊口的全部检测记录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NDTWeldLocationHistoryScreen(navController: NavController, weldLocationId: Int) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when this owner has no NondestructiveTestViewModel yet, and the API
    // service inside it is the remembered one.
    val ndtViewModel: NondestructiveTestViewModel = viewModel(
        factory = viewModelFactory { initializer { NondestructiveTestViewModel(apiService) } }
    )
    val historyState by ndtViewModel.weldLocationHistoryState.collectAsState()

    // Keyed on weldLocationId, so the request runs on entry and again only if a different id is
    // passed.
    LaunchedEffect(weldLocationId) { ndtViewModel.getWeldLocationHistory(weldLocationId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("检测历史") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when (val state = historyState) {
                is WeldLocationHistoryState.Loading -> CircularProgressIndicator()
                is WeldLocationHistoryState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is WeldLocationHistoryState.Success -> {
                    // The header comes from the loaded weld location, not from the id argument.
                    Text(state.weldLocation.displayName, style = MaterialTheme.typography.titleMedium)
                    // An empty history still shows the location name, followed by this message and
                    // an empty list.
                    if (state.testRecords.isEmpty()) Text("暂无检测记录")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Records are keyed by id so cards keep their identity across reloads.
                        // RecordCardContent(record) yields a function that is invoked with the
                        // Card's ColumnScope as receiver.
                        items(state.testRecords, key = { it.id }) { record ->
                            Card(modifier = Modifier.fillMaxWidth()) { RecordCardContent(record)(this) }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
