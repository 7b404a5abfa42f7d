/*
 * Lists members from SystemViewModel and opens two dialogs for a chosen member: one edits profile
 * fields, status and professional categories, and the other manages department membership. Each
 * dialog is shown while its remembered Member holder is non-null. It is closed by setting the
 * holder back to null, together with a reset of the matching view-model state. The edit dialog
 * only sends the update; the screen watches updateMemberState and closes the dialog on Success, so
 * a failed save keeps it open with its error. Member, category and department data all come from
 * the shared SystemViewModel flows.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import com.raldetro.models.Member
import com.raldetro.models.UserDepartment
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.DepartmentsState
import com.raldetro.viewmodel.MembersState
import com.raldetro.viewmodel.ProfessionalCategoriesState
import com.raldetro.viewmodel.SystemViewModel
import com.raldetro.viewmodel.UpdateMemberState
import com.raldetro.viewmodel.UserDepartmentsState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembersScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val systemViewModel: SystemViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SystemViewModel(apiService) }
        }
    )
    val membersState by systemViewModel.membersState.collectAsState()
    val updateMemberState by systemViewModel.updateMemberState.collectAsState()
    // A non-null value opens the matching dialog at the bottom of this function, and null closes
    // it.
    val editMember = remember { mutableStateOf<Member?>(null) }
    val departmentsMember = remember { mutableStateOf<Member?>(null) }

    // Keyed on Unit, so the list is fetched once when the screen enters composition, not on every
    // recomposition. The refresh and retry buttons refetch on demand.
    LaunchedEffect(Unit) {
        systemViewModel.getMembers()
    }

    // 更新成功后关闭编辑对话框；成员列表由视图模型刷新
    LaunchedEffect(updateMemberState) {
        // Resetting after closing returns the flow to a non-Success value, so a later successful
        // save is a new value that restarts this effect.
        if (updateMemberState is UpdateMemberState.Success) {
            editMember.value = null
            systemViewModel.resetUpdateMemberState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("成员管理") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = { systemViewModel.getMembers() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Binding state lets each branch smart-cast, and any other state draws nothing.
            when (val state = membersState) {
                is MembersState.Loading -> CircularProgressIndicator()
                is MembersState.Error -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { systemViewModel.getMembers() }) { Text("重试") }
                }
                is MembersState.Success -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by member id keeps each card's identity stable when a refresh
                    // reorders or replaces the list.
                    items(state.members, key = { it.id }) { member ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // A member with no last name is shown by username.
                                Text(member.user.lastName ?: member.user.username, style = MaterialTheme.typography.titleMedium)
                                Text(member.user.email, style = MaterialTheme.typography.bodySmall)
                                Text("${member.roleDisplay} · ${member.statusDisplay}", style = MaterialTheme.typography.bodySmall)
                                Row {
                                    TextButton(onClick = { editMember.value = member }) { Text("编辑") }
                                    TextButton(onClick = { departmentsMember.value = member }) { Text("所属部门") }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // Dismissing clears the holder and resets the view-model state, so reopening does not show an
    // old result or error.
    editMember.value?.let { member ->
        MemberEditDialog(systemViewModel, member, updateMemberState) {
            editMember.value = null
            systemViewModel.resetUpdateMemberState()
        }
    }
    departmentsMember.value?.let { member ->
        MemberDepartmentsDialog(systemViewModel, member) {
            departmentsMember.value = null
            systemViewModel.resetUserDepartmentsState()
        }
    }
}

/**
 * 编辑成员：姓名、邮箱、密码（留空不改）、状态和专业类别
 */
@Composable
private fun MemberEditDialog(
    systemViewModel: SystemViewModel,
    member: Member,
    updateMemberState: UpdateMemberState,
    onDismiss: () -> Unit
) {
    // remember without keys seeds these fields from member once per display. The dialog leaves
    // composition when the screen's holder becomes null, so reopening seeds them again from the
    // current Member.
    val categoriesState by systemViewModel.professionalCategoriesState.collectAsState()
    var lastName by remember { mutableStateOf(member.user.lastName ?: "") }
    var email by remember { mutableStateOf(member.user.email) }
    // Starts empty. A blank value is sent as null on save, which the label describes as leaving
    // the password unchanged; for example "  " becomes null.
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(member.status) }
    // The category selection is kept as a set of ids, and null categories give an empty set. Until
    // categories load no checkboxes are drawn, but these ids are still sent on save, which keeps
    // the member's current categories.
    var categoryIds by remember { mutableStateOf(member.user.professionalCategories.orEmpty().map { it.id }.toSet()) }

    // Categories are requested each time the dialog opens.
    LaunchedEffect(Unit) {
        systemViewModel.getProfessionalCategories()
    }

    // Save only calls updateMember and does not close the dialog. The screen closes it on Success,
    // while an Error shows under the categories and the dialog stays open. Save is disabled during
    // Loading so a second request cannot start.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑成员") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = lastName, onValueChange = { lastName = it }, label = { Text("姓名") }, singleLine = true)
                OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("邮箱") }, singleLine = true)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("新密码（留空不修改）") },
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Status is the raw string "active" or "inactive". A member whose status is
                    // neither starts with no radio button selected until one is tapped.
                    listOf("active" to "正常", "inactive" to "停用").forEach { (value, label) ->
                        RadioButton(selected = status == value, onClick = { status = value })
                        Text(label)
                    }
                }
                Text("专业类别", style = MaterialTheme.typography.titleSmall)
                (categoriesState as? ProfessionalCategoriesState.Success)?.categories?.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggling builds a new set rather than mutating the old one, so the state
                        // write triggers recomposition. For example, ids {1, 4} with 4 unchecked
                        // become {1}.
                        Checkbox(
                            checked = category.id in categoryIds,
                            onCheckedChange = { categoryIds = if (it) categoryIds + category.id else categoryIds - category.id }
                        )
                        Text(category.name)
                    }
                }
                (updateMemberState as? UpdateMemberState.Error)?.let {
                    Text(it.message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    systemViewModel.updateMember(
                        memberId = member.id,
                        lastName = lastName,
                        email = email,
                        password = password.ifBlank { null },
                        status = status,
                        professionalCategoryIds = categoryIds.toList()
                    )
                },
                enabled = updateMemberState !is UpdateMemberState.Loading
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 成员所属部门：列出、移出，并可加入其他部门
 */
@Composable
private fun MemberDepartmentsDialog(
    systemViewModel: SystemViewModel,
    member: Member,
    onDismiss: () -> Unit
) {
    // Two flows feed this dialog: the member's current memberships, and the full department list
    // used to offer departments to join.
    val userDepartmentsState by systemViewModel.userDepartmentsState.collectAsState()
    val departmentsState by systemViewModel.departmentsState.collectAsState()

    // Keyed on member.id, so a different member reloads both lists, while recompositions for the
    // same member do not.
    LaunchedEffect(member.id) {
        systemViewModel.getUserDepartments(member.id)
        systemViewModel.getDepartments()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${member.user.lastName ?: member.user.username} 的部门") },
        text = {
            Column {
                when (val state = userDepartmentsState) {
                    is UserDepartmentsState.Loading -> CircularProgressIndicator()
                    is UserDepartmentsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    is UserDepartmentsState.Success -> {
                        // The empty message is shown above an empty list rather than in place of
                        // it.
                        if (state.departments.isEmpty()) Text("暂无部门")
                        val departments = state.departments
                        // The height cap keeps the membership list at most 200dp tall, leaving
                        // room for the join buttons below.
                        LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                            // Items are keyed through DepartmentItemKey, which is given the list
                            // and a lambda that reads each UserDepartment's id.
                            items(
                                count = departments.size,
                                key = DepartmentItemKey({ (it as UserDepartment).id }, departments)
                            ) { index ->
                                val userDepartment = departments[index]
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(userDepartment.departmentName, modifier = Modifier.weight(1f))
                                    // Removal passes the membership's department field, the same
                                    // value the join list below compares against department ids,
                                    // not the membership's own id.
                                    IconButton(onClick = {
                                        systemViewModel.removeUserFromDepartment(member.id, userDepartment.department)
                                    }) {
                                        Icon(Icons.Default.Delete, contentDescription = "移出部门")
                                    }
                                }
                            }
                        }
                    }
                    else -> {}
                }
                Text("加入部门", style = MaterialTheme.typography.titleSmall)
                // joined holds the department ids the member already belongs to. It is empty until
                // memberships load, so every department is offered until then. For example, a
                // membership in department 3 with departments 1, 2 and 3 offers buttons for 1 and
                // 2.
                val joined = (userDepartmentsState as? UserDepartmentsState.Success)?.departments.orEmpty().map { it.department }
                (departmentsState as? DepartmentsState.Success)?.departments?.filter { it.id !in joined }?.forEach { department ->
                    TextButton(onClick = { systemViewModel.addUserToDepartment(member.id, department.id) }) {
                        Text(department.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
