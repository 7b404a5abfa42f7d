/*
 * Collects six registration fields and sends them to AuthViewModel.register in a fixed positional
 * order, then renders the view model's register state. Loading replaces the submit button with a
 * spinner. Error marks each field whose key appears in the error map and shows the general
 * message. Success triggers an effect that resets the state and replaces the whole back stack with
 * the splash route. The PreferencesManager and API service are remembered for this composition and
 * passed to the view model through a factory.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.raldetro.viewmodel.RegisterState

@Composable
fun RegisterScreen(navController: NavController) {
    val context = LocalContext.current
    // remember keeps one instance across recompositions. Without it, each recomposition would
    // build a new manager and API service.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val authViewModel: AuthViewModel = viewModel(
        factory = viewModelFactory {
            // viewModel() returns an existing instance when there is one, so this initializer runs
            // only on first creation. The application context is passed because the view model can
            // outlive this composition.
            initializer { AuthViewModel(apiService, preferencesManager, context.applicationContext) }
        }
    )
    val registerState by authViewModel.registerState.collectAsState()
    // 字段名与服务器 errors 的键一致
    val fields = listOf(
        "username" to "用户名", "email" to "邮箱", "last_name" to "姓名",
        "phone" to "手机号", "password" to "密码", "password_confirm" to "确认密码"
    )
    // Each state lines up by index with fields. The button below passes them by position, so v[0]
    // is username and v[5] is password_confirm. Reordering fields changes which argument each
    // value goes to. Plain remember means typed text is not kept across configuration changes.
    val values = remember { fields.map { mutableStateOf("") } }

    // The effect restarts whenever registerState changes. Resetting first stops a leftover Success
    // from navigating again. popUpTo(0) with inclusive pops every entry, so Back cannot return to
    // this form.
    LaunchedEffect(registerState) {
        if (registerState is RegisterState.Success) {
            authViewModel.resetRegisterState()
            navController.navigate("splash") { popUpTo(0) { inclusive = true } }
        }
    }

    val error = registerState as? RegisterState.Error
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("注册", style = MaterialTheme.typography.headlineMedium)
        fields.forEachIndexed { index, (key, label) ->
            val fieldErrors = error?.errors?.get(key)
            // Error lists are looked up by the field key. For example, errors {"email": ["a",
            // "b"]} marks only the email field and shows "a, b" under it, using joinToString's
            // default separator. Both password keys start with "password", so both fields are
            // masked.
            OutlinedTextField(
                value = values[index].value,
                onValueChange = { values[index].value = it },
                label = { Text(label) },
                singleLine = true,
                isError = fieldErrors != null,
                supportingText = fieldErrors?.let { { Text(it.joinToString()) } },
                visualTransformation = if (key.startsWith("password")) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (error != null) {
            Text(error.message, color = MaterialTheme.colorScheme.error)
        }
        // While the request is pending the button is not composed, so it cannot be pressed a
        // second time.
        if (registerState is RegisterState.Loading) {
            CircularProgressIndicator()
        } else {
            // Values are read at click time and passed untrimmed, with no checks made here.
            Button(
                onClick = {
                    val v = values.map { it.value }
                    authViewModel.register(v[0], v[1], v[2], v[3], v[4], v[5])
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("注册") }
        }
        // This pops back to the previous entry rather than navigating to a login route.
        TextButton(onClick = { navController.popBackStack() }) { Text("已有账号？返回登录") }
    }
}
