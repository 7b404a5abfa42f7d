/*
 * Renders the sign-in form and passes the credentials to AuthViewModel. The observed loginState
 * drives the screen: Loading swaps the button for a spinner, Error shows its message under the
 * fields, and Success navigates to the splash route. Blank input is caught here before any request
 * is made, and that local message takes precedence over a server error.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.AuthViewModel
import com.raldetro.viewmodel.LoginState

@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    // Both helpers are remembered, so recompositions reuse one instance instead of rebuilding the
    // API service each time.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel() calls this factory only when no AuthViewModel exists yet for the current owner,
    // and later recompositions get the same instance. The view model receives the application
    // context rather than the screen's context.
    val authViewModel: AuthViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AuthViewModel(apiService, preferencesManager, context.applicationContext) }
        }
    )
    val loginState by authViewModel.loginState.collectAsState()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var formError by remember { mutableStateOf<String?>(null) }

    // 登录成功后交给启动页判断去企业选择还是首页
    LaunchedEffect(loginState) {
        // Resetting before navigating keeps the Success value from being seen again, so coming
        // back to this screen does not jump straight to splash. Popping up to 0 inclusive empties
        // the back stack before splash is pushed, so back does not return to login.
        if (loginState is LoginState.Success) {
            authViewModel.resetLoginState()
            navController.navigate("splash") { popUpTo(0) { inclusive = true } }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("登录", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = { Text("用户名/邮箱") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Local validation wins. After a blank submit the form message shows even if an older
        // server error exists, and a valid submit clears it so an Error message from the view
        // model can appear.
        val error = formError ?: (loginState as? LoginState.Error)?.message
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Hiding the button during Loading stops a second submit while a request is in flight.
        if (loginState is LoginState.Loading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = {
                    if (login.isBlank() || password.isBlank()) {
                        // isBlank treats whitespace-only input as empty, so "   " fails here. The
                        // login is trimmed, but the password is sent exactly as typed.
                        formError = "请输入用户名和密码"
                    } else {
                        formError = null
                        authViewModel.login(login.trim(), password)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("登录") }
        }
        TextButton(onClick = { navController.navigate("register") }) { Text("没有账号？注册") }
    }
}
