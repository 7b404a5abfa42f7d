/*
 * Shows and edits the signed-in user's profile: name, email, phone, avatar and professional
 * categories, plus password change and logout. UserViewModel loads the user and exposes separate
 * states for the user, the save, the password change and the category list. The form keeps its own
 * copies of the fields, fills them whenever a user arrives and sends them back with updateUser.
 * Picking an image uploads it at once as the avatar through the same updateUser call. Logout calls
 * the server, clears stored auth even if that call fails, and returns to login with the back stack
 * cleared.
 */
package com.raldetro.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ChangePasswordState
import com.raldetro.viewmodel.ProfessionalCategoriesState
import com.raldetro.viewmodel.UpdateUserState
import com.raldetro.viewmodel.UserState
import com.raldetro.viewmodel.UserViewModel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 个人资料：查看与修改个人信息、头像、专业类别，修改密码，退出登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    // Built once per composition and shared by the ViewModel factory and the logout call.
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val userViewModel: UserViewModel = viewModel(
        factory = viewModelFactory {
            // The application context is handed over instead of the activity context from
            // LocalContext, so the ViewModel, which can outlive the activity, does not hold the
            // activity.
            initializer { UserViewModel(apiService, context.applicationContext) }
        }
    )
    val userState by userViewModel.userState.collectAsState()
    val updateUserState by userViewModel.updateUserState.collectAsState()
    val changePasswordState by userViewModel.changePasswordState.collectAsState()
    val categoriesState by userViewModel.professionalCategoriesState.collectAsState()
    // Null unless the last user state is Success, so the username line and the avatar image only
    // appear once a load has succeeded.
    val user = (userState as? UserState.Success)?.user
    // Editable copies of the user fields; they start empty and are filled by the effect keyed on
    // user.
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // selectedIds is a MutableState object so the category checkboxes can write the chosen ids;
    // Save sends it.
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showCategoryDialog = remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Logout runs in this scope, so it is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 选中图片后立即上传为新头像
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { avatarPart(context, it) }?.let { userViewModel.updateUser(avatarPart = it) }
    }

    // A constant key loads the user once when the screen enters composition.
    LaunchedEffect(Unit) {
        userViewModel.getUser()
    }

    // 用户信息加载后填入表单
    LaunchedEffect(user) {
        // Runs for each new user value, so a reload replaces anything typed but not saved; a null
        // lastName or phone becomes an empty string.
        user?.let {
            lastName = it.lastName.orEmpty()
            email = it.email
            phone = it.phone.orEmpty()
            // Categories are reduced to their ids; duplicates collapse in the set.
            selectedIds.value = it.professionalCategories.orEmpty().map { c -> c.id }.toSet()
        }
    }

    LaunchedEffect(changePasswordState) {
        // Only closes the dialog; the success message still shows on the page below the Save
        // button.
        if (changePasswordState is ChangePasswordState.Success) showPasswordDialog = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("个人资料") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A local val lets the sealed state be smart-cast; the spinner only shows when there
            // is no user to display.
            when (val state = userState) {
                is UserState.Loading -> if (user == null) CircularProgressIndicator()
                is UserState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
            // The avatar circle and the button below both open the picker; remember keeps the same
            // OpenImagePicker instance across recompositions.
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape)
                    .clickable(onClick = remember { OpenImagePicker(imagePickerLauncher) }),
                contentAlignment = Alignment.Center
            ) {
                // A missing or blank avatar falls back to the person icon; otherwise the avatar
                // string is handed to Coil as is.
                if (user?.avatar?.isNotBlank() == true) {
                    Image(
                        painter = rememberAsyncImagePainter(user.avatar),
                        contentDescription = "头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Default.Person, contentDescription = "头像", modifier = Modifier.fillMaxSize())
                }
            }
            TextButton(onClick = remember { OpenImagePicker(imagePickerLauncher) }) { Text("更换头像") }
            user?.let { Text("用户名：${it.username}", style = MaterialTheme.typography.titleMedium) }
            OutlinedTextField(
                value = lastName, onValueChange = { lastName = it },
                label = { Text("姓名") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = phone, onValueChange = { phone = it },
                label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // Built from the loaded user, not from selectedIds, so it lists the saved categories
            // and shows 未选择 when there are none.
            Text("专业类别：" + user?.professionalCategories.orEmpty().joinToString("、") { it.name }.ifEmpty { "未选择" })
            // The category list is requested again each time the dialog opens.
            OutlinedButton(
                onClick = {
                    userViewModel.getProfessionalCategories()
                    showCategoryDialog.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("选择专业类别") }
            when (val state = updateUserState) {
                is UpdateUserState.Success -> Text("保存成功")
                is UpdateUserState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
            // Sends trimmed fields, null for the avatar argument and the chosen ids as a list; the
            // button is disabled while a save is loading, so it cannot be sent twice at once.
            Button(
                onClick = {
                    userViewModel.updateUser(lastName.trim(), email.trim(), phone.trim(), null, selectedIds.value.toList())
                },
                enabled = updateUserState !is UpdateUserState.Loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存") }
            (changePasswordState as? ChangePasswordState.Success)?.let { Text(it.message) }
            // The password state is reset first so an old error or success from an earlier attempt
            // does not show in the new dialog.
            OutlinedButton(
                onClick = {
                    userViewModel.resetChangePasswordState()
                    showPasswordDialog = true
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("修改密码") }
            Button(
                onClick = { showLogoutDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth()
            ) { Text("退出登录") }
        }
    }

    // Both ways of closing, an outside tap and the close button, go through objects that are given
    // showCategoryDialog.
    if (showCategoryDialog.value) {
        AlertDialog(
            onDismissRequest = remember { DismissProfessionalCategoryDialog(showCategoryDialog) },
            title = { Text("专业类别") },
            text = {
                when (val state = categoriesState) {
                    is ProfessionalCategoriesState.Success -> ProfessionalCategoryCheckboxes(state, selectedIds)()
                    is ProfessionalCategoriesState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> CircularProgressIndicator()
                }
            },
            confirmButton = { CloseProfessionalCategoryButton(showCategoryDialog)() }
        )
    }

    if (showPasswordDialog) {
        // The dialog's three fields live inside ChangePasswordDialog, so they start empty each
        // time it is shown again.
        ChangePasswordDialog(
            state = changePasswordState,
            onConfirm = userViewModel::changePassword,
            onDismiss = { showPasswordDialog = false }
        )
    }

    if (showLogoutDialog) {
        // One lambda closes the dialog from an outside tap and from the cancel button, and is also
        // handed to LogoutDialogConfirmAndDismiss.
        val dismiss = { showLogoutDialog = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("退出登录") },
            text = { Text("确定要退出登录吗？") },
            confirmButton = {
                TextButton(
                    onClick = LogoutDialogConfirmAndDismiss(
                        onConfirm = {
                            // 通知服务器注销令牌，清除本地登录信息，回到登录页并清空返回栈
                            scope.launch {
                                // The server call is awaited, and it either returns or throws,
                                // before local auth is cleared.
                                try {
                                    apiService.logout()
                                } catch (e: Exception) {
                                    // 网络失败时仍在本地退出
                                }
                                preferencesManager.clearAuth()
                                // popUpTo(0) with inclusive removes every entry from the back
                                // stack, so Back from login cannot return to this screen.
                                navController.navigate("login") { popUpTo(0) { inclusive = true } }
                            }
                        },
                        onDismiss = dismiss
                    )
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
        )
    }
}

/**
 * 修改密码对话框：原密码、新密码、确认新密码
 */
@Composable
private fun ChangePasswordDialog(
    state: ChangePasswordState,
    onConfirm: (String, String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Held in the dialog's own composition and not shared outside it.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var newPasswordConfirm by remember { mutableStateOf("") }
    // Confirm passes the three raw, untrimmed values to onConfirm and is disabled while a change
    // is loading; a ChangePasswordState.Error shows under the fields.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each triple is a label, the current value and a setter, so one loop builds three
                // fields with masked input.
                for ((label, value, onChange) in listOf(
                    Triple("原密码", oldPassword) { v: String -> oldPassword = v },
                    Triple("新密码", newPassword) { v: String -> newPassword = v },
                    Triple("确认新密码", newPasswordConfirm) { v: String -> newPasswordConfirm = v }
                )) {
                    OutlinedTextField(
                        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
                (state as? ChangePasswordState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(oldPassword, newPassword, newPasswordConfirm) },
                enabled = state !is ChangePasswordState.Loading
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 读取所选图片，打包成 updateUser 需要的 "avatar" 表单字段 */
private fun avatarPart(context: Context, uri: Uri): MultipartBody.Part? {
    // Reads the whole file into memory; if the resolver returns no stream, null is returned and no
    // upload starts.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    return MultipartBody.Part.createFormData("avatar", "avatar.jpg", bytes.toRequestBody("image/*".toMediaTypeOrNull()))
}
