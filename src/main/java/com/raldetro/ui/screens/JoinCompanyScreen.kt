/*
 * Lets the user search companies by name and join one. Search and join both go through one
 * CompanyViewModel; the screen collects its search and join states, lists the results of the
 * latest search, and shows a join error above them. An effect on the join state waits for Success,
 * resets that state, and then moves to the dashboard with the back stack cleared.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CompanySearchState
import com.raldetro.viewmodel.CompanyViewModel
import com.raldetro.viewmodel.JoinCompanyState

/**
 * Opting in is needed for Material 3's TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinCompanyScreen(navController: NavController) {
    // The API service is remembered and the view model comes from viewModel(), so recomposition
    // reuses both.
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val companyViewModel: CompanyViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CompanyViewModel(apiService) }
        }
    )
    val searchState by companyViewModel.searchState.collectAsState()
    val joinState by companyViewModel.joinState.collectAsState()
    // The keyword is plain remembered text; it is sent only when 搜索 is tapped, not while typing.
    var keyword by remember { mutableStateOf("") }

    // Keyed on joinState, the effect runs again on each change of join state. The reset comes
    // before navigating, so the stored Success cannot trigger the navigation a second time.
    // popUpTo(0) with inclusive pops every entry, so back from the dashboard does not return here.
    LaunchedEffect(joinState) {
        if (joinState is JoinCompanyState.Success) {
            companyViewModel.resetJoinState()
            navController.navigate("dashboard") { popUpTo(0) { inclusive = true } }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("加入企业") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    label = { Text("企业名称") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // The keyword is trimmed before searching; an empty keyword is still sent.
                Button(
                    onClick = { companyViewModel.searchCompanies(keyword.trim()) },
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text("搜索") }
            }
            (joinState as? JoinCompanyState.Error)?.let {
                // A failed join shows its message above the results, whatever the search state is.
                Text(it.message, color = MaterialTheme.colorScheme.error)
            }
            // Copied into a local val so each branch can smart-cast; any search state not matched
            // here shows nothing.
            when (val state = searchState) {
                is CompanySearchState.Loading -> CircularProgressIndicator()
                is CompanySearchState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is CompanySearchState.Success -> {
                    // With no results the note appears, and the empty LazyColumn is still composed
                    // below it.
                    if (state.companies.isEmpty()) Text("未找到企业")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rows are keyed by company id, so each row keeps its identity when a new
                        // search replaces or reorders the results; duplicate ids within one result
                        // would make LazyColumn throw.
                        items(state.companies, key = { it.id }) { company ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(company.name, style = MaterialTheme.typography.titleMedium)
                                        company.description?.let { Text(it) }
                                    }
                                    // joinState is shared, so while any join is loading every 加入
                                    // button is disabled, which blocks a second request until the
                                    // first ends; an error then re-enables the buttons, and a
                                    // success navigates away.
                                    Button(
                                        onClick = { companyViewModel.joinCompany(company.id) },
                                        enabled = joinState !is JoinCompanyState.Loading
                                    ) { Text("加入") }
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
