/*
 * Contacts tab that loads friend requests, the friend list and the company members through
 * ContactsViewModel and shows them as three sections of one lazy list. Each list has its own state
 * flow, so each section shows its own spinner or error. A search field filters friends and members
 * on demand. Incoming pending requests get accept and reject buttons, and members get an
 * add-friend button. Tapping a friend or a member opens the chat route for that user.
 */
package com.raldetro.ui.screens

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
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
import androidx.compose.runtime.produceState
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
import com.raldetro.models.User
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CompanyMembersState
import com.raldetro.viewmodel.ContactsViewModel
import com.raldetro.viewmodel.FriendRequestActionState
import com.raldetro.viewmodel.FriendRequestsState
import com.raldetro.viewmodel.FriendsState
import com.raldetro.viewmodel.SendFriendRequestState

/**
 * 通讯录：好友申请、好友与企业成员（可搜索），点击联系人进入聊天
 */
@Composable
internal fun ContactsTab(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    // Both objects are remembered, so recomposition does not rebuild the preferences manager or
    // the API service built from it.
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory runs only when no ContactsViewModel exists yet for this owner; later
    // compositions get the same instance. It is built with the application context, not the
    // composable's context.
    val contactsViewModel: ContactsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ContactsViewModel(context.applicationContext as Application, apiService) }
        }
    )
    val friendsState by contactsViewModel.friendsState.collectAsState()
    val membersState by contactsViewModel.companyMembersState.collectAsState()
    val requestsState by contactsViewModel.friendRequestsState.collectAsState()
    val sendState by contactsViewModel.sendFriendRequestState.collectAsState()
    val actionState by contactsViewModel.friendRequestActionState.collectAsState()
    // The id starts as null and is filled in by a coroutine. Until then no request counts as
    // received, so every request shows as outgoing, without action buttons.
    val myId by produceState<Int?>(null) { value = PreferencesManager.getUserId(context) }
    var search by remember { mutableStateOf("") }
    // The display name is URI-encoded so that characters such as '/' or spaces cannot break the
    // chat/{id}/{name} route.
    val openChat = { user: User -> navController.navigate("chat/${user.id}/${Uri.encode(user.displayName())}") }

    // Runs once each time the tab enters composition. Old send and action results are cleared
    // first, so a message from an earlier visit is not shown, and then all three lists are
    // fetched.
    LaunchedEffect(Unit) {
        contactsViewModel.resetSendFriendRequestState()
        contactsViewModel.resetFriendRequestActionState()
        contactsViewModel.getFriendRequests()
        contactsViewModel.getFriends()
        contactsViewModel.getCompanyMembers()
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("搜索联系人") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // The same trimmed query filters both friends and members; friend requests are not
            // fetched again. For example, ' abc ' is sent as 'abc'.
            TextButton(onClick = {
                contactsViewModel.getFriends(search.trim())
                contactsViewModel.getCompanyMembers(search.trim())
            }) { Text("搜索") }
        }
        (sendState as? SendFriendRequestState.Success)?.let { Text(it.message) }
        (sendState as? SendFriendRequestState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        (actionState as? FriendRequestActionState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            section("好友申请", requestsState is FriendRequestsState.Loading, (requestsState as? FriendRequestsState.Error)?.message)
            // Keys carry a section prefix because ids from different lists can be equal: request 5
            // and friend 5 become 'r5' and 'f5' instead of two clashing keys. Keys must be unique
            // across the whole LazyColumn.
            items((requestsState as? FriendRequestsState.Success)?.requests.orEmpty(), key = { "r${it.id}" }) { request ->
                val received = request.toUser.id == myId
                ContactCard(
                    title = if (received) request.fromUser.displayName() else "发给 ${request.toUser.displayName()}",
                    subtitle = statusText(request.status)
                ) {
                    // Only received requests that are still pending get accept and reject buttons.
                    // Handled or outgoing requests show only their status.
                    if (received && request.status == "pending") {
                        TextButton(onClick = { contactsViewModel.friendRequestAction(request.id, "accept") }) { Text("同意") }
                        TextButton(onClick = { contactsViewModel.friendRequestAction(request.id, "reject") }) { Text("拒绝") }
                    }
                }
            }
            section("好友", friendsState is FriendsState.Loading, (friendsState as? FriendsState.Error)?.message)
            items((friendsState as? FriendsState.Success)?.friends.orEmpty(), key = { "f${it.id}" }) { friend ->
                ContactCard(friend.friend.displayName(), friend.friend.email, onClick = { openChat(friend.friend) })
            }
            section("企业成员", membersState is CompanyMembersState.Loading, (membersState as? CompanyMembersState.Error)?.message)
            items((membersState as? CompanyMembersState.Success)?.members.orEmpty(), key = { "m${it.id}" }) { member ->
                ContactCard(member.user.displayName(), member.companyName, onClick = { openChat(member.user) }) {
                    // Sends the request with an empty message. The outcome appears as the send
                    // success or error text above the list.
                    TextButton(onClick = { contactsViewModel.sendFriendRequest(member.user.id, "") }) { Text("加好友") }
                }
            }
        }
    }
}

/** 分组标题，加载中或出错时在标题下显示 */
private fun LazyListScope.section(title: String, loading: Boolean, error: String?) {
    // Emits a single item keyed by its title. This keeps the three headers distinct from the
    // prefixed row keys.
    item(key = title) {
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (loading) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun ContactCard(
    title: String,
    subtitle: String?,
    onClick: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {}
) {
    // Only cards given an onClick are clickable. Request cards therefore ignore taps, while friend
    // and member cards open the chat.
    Card(modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes the remaining width, so the action buttons keep their natural
            // size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            actions()
        }
    }
}

/**
 * Prefers lastName unless it is null or blank; for example, a lastName of ' ' falls back to
 * username.
 */
private fun User.displayName() = lastName?.takeIf { it.isNotBlank() } ?: username

/**
 * Maps the three known request statuses to labels; any other value is shown unchanged.
 */
private fun statusText(status: String) = when (status) {
    "pending" -> "等待验证"
    "accepted" -> "已同意"
    "rejected" -> "已拒绝"
    else -> status
}
