/*
 * Company creation form with six text fields, a submit button, and navigation to the dashboard
 * once CompanyViewModel reports success. Input lives in a remembered list of states indexed like
 * fields. It is trimmed on submit and passed to createCompany by position. Messages from an Error
 * state appear under the field with the matching key, and the general message appears below the
 * form.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CompanyViewModel
import com.raldetro.viewmodel.CreateCompanyState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateCompanyScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val companyViewModel: CompanyViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CompanyViewModel(apiService) }
        }
    )
    val createState by companyViewModel.createState.collectAsState()
    // 字段名与服务器 errors 的键一致
    val fields = listOf(
        "name" to "企业名称", "description" to "企业简介", "address" to "地址",
        "phone" to "电话", "email" to "邮箱", "website" to "网站"
    )
    // One state per field, in the same order as fields, so values[i] always belongs to fields[i].
    // The list is created once and survives recomposition.
    val values = remember { fields.map { mutableStateOf("") } }

    // The effect restarts on every state change. On Success the state is reset before navigating,
    // so a Success left in the ViewModel cannot trigger the navigation again.
    LaunchedEffect(createState) {
        if (createState is CreateCompanyState.Success) {
            companyViewModel.resetCreateState()
            // popUpTo(0) with inclusive clears the whole back stack, so Back from the dashboard
            // does not return to this form or the screens before it.
            navController.navigate("dashboard") { popUpTo(0) { inclusive = true } }
        }
    }

    val error = createState as? CreateCompanyState.Error
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("创建企业") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            fields.forEachIndexed { index, (key, label) ->
                val fieldErrors = error?.errors?.get(key)
                OutlinedTextField(
                    value = values[index].value,
                    onValueChange = { values[index].value = it },
                    label = { Text(label) },
                    isError = fieldErrors != null,
                    supportingText = fieldErrors?.let { { Text(it.joinToString()) } },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (error != null) {
                Text(error.message, color = MaterialTheme.colorScheme.error)
            }
            // While the request is loading, the button is replaced by a spinner, so the form
            // cannot be submitted twice.
            if (createState is CreateCompanyState.Loading) {
                CircularProgressIndicator()
            } else {
                // Values are trimmed at submit time, not as the user types. They are passed in
                // fields order: name, description, address, phone, email, website. Only the name
                // must be non-blank to enable the button.
                Button(
                    onClick = {
                        val v = values.map { it.value.trim() }
                        companyViewModel.createCompany(v[0], v[1], v[2], v[3], v[4], v[5])
                    },
                    enabled = values[0].value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("创建") }
            }
        }
    }
}
