/*
 * Chooses where the app goes at start. With no stored auth token it navigates to login. Otherwise
 * it asks CompanyViewModel for the user's company and goes to the dashboard when one is returned,
 * or to company selection when it is null. Every navigation here pops the whole back stack
 * (popUpTo(0) inclusive), so Back cannot return to this screen. While waiting it shows the app
 * name and a spinner; after a lookup error it shows the message with retry and re-login buttons.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.raldetro.viewmodel.CompanyViewModel
import com.raldetro.viewmodel.MyCompanyState

/**
 * 启动页：未登录去登录页；已登录时按是否已有企业去首页或企业选择页
 */
@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    // Both objects are remembered so recomposition does not rebuild them. The view model factory
    // only uses apiService the first time this owner creates a CompanyViewModel.
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val companyViewModel: CompanyViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CompanyViewModel(apiService) }
        }
    )
    val myCompanyState by companyViewModel.myCompanyState.collectAsState()

    // 已登录（本地存有 token）才查询所属企业
    LaunchedEffect(Unit) {
        // The token is read synchronously inside the effect. Only a null token leads to login; any
        // non-null value goes on to the company lookup.
        if (preferencesManager.getAuthTokenSync() == null) {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        } else {
            // The result arrives through myCompanyState, which the next effect observes.
            companyViewModel.getMyCompany()
        }
    }
    // Only a Success state navigates. An Error state stays on this screen so the buttons below can
    // act, and any other state keeps the spinner.
    LaunchedEffect(myCompanyState) {
        val state = myCompanyState
        if (state is MyCompanyState.Success) {
            // A successful response with a null company means the account has none yet, so the
            // user goes to company_select.
            val target = if (state.company != null) "dashboard" else "company_select"
            navController.navigate(target) { popUpTo(0) { inclusive = true } }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("RaldeTro", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))
        val state = myCompanyState
        if (state is MyCompanyState.Error) {
            Text(state.message, color = MaterialTheme.colorScheme.error)
            // Retry calls getMyCompany again, and a resulting Success state triggers the
            // navigation effect above.
            Button(onClick = { companyViewModel.getMyCompany() }) { Text("重试") }
            // Re-login clears the stack in the same way as the no-token path.
            Button(onClick = { navController.navigate("login") { popUpTo(0) { inclusive = true } } }) { Text("重新登录") }
        } else {
            CircularProgressIndicator()
        }
    }
}
