/*
 * Runs the chat with one contact: it builds a ChatViewModel from an API service and the contact
 * id, collects its message, user, loading and error flows, and draws them. Text is sent from the
 * bottom bar and the field is cleared at once, while the picker may return several images that go
 * to sendImages together. The list scrolls to the newest message whenever the message count
 * changes. Each bubble's side is chosen by comparing its sender id with the current user's id.
 */
package com.raldetro.ui.screens

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ChatMessage
import com.raldetro.viewmodel.ChatViewModel

/**
 * 与一位联系人的聊天：本地消息、服务器同步与 WebSocket 实时消息，发送文字和图片
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(navController: NavController, userId: String, userName: String) {
    val context = LocalContext.current
    // Remembered so recompositions reuse the same preferences manager and API service instead of
    // building new ones.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val chatViewModel: ChatViewModel = viewModel(
        factory = viewModelFactory {
            // The factory runs only when no ChatViewModel is stored yet for this owner, so a later
            // userId does not rebuild it; a non-numeric userId becomes 0.
            initializer { ChatViewModel(context.applicationContext as Application, apiService, userId.toIntOrNull() ?: 0) }
        }
    )
    val messages by chatViewModel.messages.collectAsState()
    val currentUser by chatViewModel.currentUser.collectAsState()
    val loading by chatViewModel.loading.collectAsState()
    val error by chatViewModel.error.collectAsState()
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // GetMultipleContents returns an empty list when the picker is cancelled, and then nothing is
    // sent.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) chatViewModel.sendImages(uris)
    }

    // 有新消息时滚动到底部
    LaunchedEffect(messages.size) {
        // Keyed on the count rather than the list, so changes that keep the size do not scroll;
        // for example, going from 5 to 6 messages animates to index 5.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(userName) },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = { chatViewModel.refreshMessages() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        bottomBar = {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { imagePickerLauncher.launch("image/*") }) {
                    Icon(Icons.Default.Image, contentDescription = "发送图片")
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("输入消息") },
                    modifier = Modifier.weight(1f)
                )
                // Enabled only for non-blank text; the field is cleared right after the text is
                // handed to sendMessage.
                Button(
                    onClick = {
                        chatViewModel.sendMessage(text)
                        text = ""
                    },
                    enabled = text.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text("发送") }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // A non-null error is shown above the list instead of replacing it, so the messages
            // already loaded stay visible.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Message ids are used as keys and must be unique within the list, since
                // LazyColumn throws on a duplicate key; while currentUser is null, no message
                // counts as mine and all are drawn on the left.
                items(messages, key = { it.id }) { message ->
                    MessageBubble(message, mine = message.senderId == currentUser?.id)
                }
            }
        }
    }
}

/** 一条消息：自己的靠右，对方的靠左；图片消息显示图片 */
@Composable
private fun MessageBubble(message: ChatMessage, mine: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            // A message with an image shows only the image, cropped to a 160 dp square; any text
            // content it has is not drawn.
            if (message.imageUrl != null) {
                Image(
                    painter = rememberAsyncImagePainter(message.imageUrl),
                    contentDescription = "图片",
                    modifier = Modifier.size(160.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A null content gives an empty bubble.
                Text(message.content.orEmpty(), modifier = Modifier.padding(12.dp))
            }
        }
        // The preformatted time sits under the bubble, aligned to the same side.
        Text(message.formattedTime, style = MaterialTheme.typography.bodySmall)
    }
}
