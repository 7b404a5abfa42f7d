/*
 * Shows one feed post with its attachments and HTML replies, and lets the user toggle its process
 * status, write a rich-text reply with uploaded images, and delete the post. A FeedViewModel built
 * here supplies two state flows. The detail state drives the page, and the list state is watched
 * only to leave the screen after a delete. Reply text, the editor's WebView, and the editor and
 * delete-dialog flags are local remembered state passed to the reply card. Picked images are
 * copied to a cache file and uploaded in a coroutine tied to this screen.
 */
package com.raldetro.ui.screens

import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.ui.components.HtmlContent
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.FeedDetailState
import com.raldetro.viewmodel.FeedViewModel
import com.raldetro.viewmodel.FeedsState
import kotlinx.coroutines.launch

/**
 * 动态详情：内容、附件与回复；富文本回复（可上传并插入图片）、切换处理状态、删除
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedDetailScreen(navController: NavController, feedId: Int) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val viewModel: FeedViewModel = viewModel(
        factory = viewModelFactory {
            initializer { FeedViewModel(apiService) }
        }
    )
    val feedDetailState by viewModel.feedDetailState.collectAsState()
    val feedsState by viewModel.feedsState.collectAsState()
    // Reply text and the WebView reference are remembered at screen level, not inside the editor
    // card. They therefore survive the card being hidden and shown again, and the image picker
    // reaches the same WebView.
    val replyContent = remember { mutableStateOf("") }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val showReplyEditor = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // This scope is bound to the composition, so coroutines started in it, such as image uploads,
    // are cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    val loadFeedDetail = remember { LoadFeedDetailAction(viewModel, feedId) }
    // GetContent yields null when the user backs out without choosing, and then nothing happens.
    // Otherwise the picked content is copied to a cache file and passed, with the WebView
    // reference, to uploadFeedImage.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { coroutineScope.launch { uploadFeedImage(viewModel, copyToCacheFile(context, it), webViewRef) } }
    }

    // Keyed on feedId, so the detail reloads if the screen is shown for a different feed.
    LaunchedEffect(feedId) { loadFeedDetail() }

    // 本页不加载动态列表：列表状态离开 Idle 只因删除成功后 deleteFeed 刷新了列表，此时返回
    LaunchedEffect(feedsState is FeedsState.Idle) {
        // Keyed on the Boolean, the effect restarts only when the list state moves into or out of
        // Idle, not on each list update; while it stays Idle nothing happens.
        if (feedsState !is FeedsState.Idle) navController.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("动态详情") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    IconButton(onClick = { showDeleteDialog.value = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                }
            )
        }
    ) { padding ->
        when (val state = feedDetailState) {
            is FeedDetailState.Loading, is FeedDetailState.Idle ->
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is FeedDetailState.Error -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The retry button reuses the same remembered load action as the first load.
                Text(state.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = loadFeedDetail) { Text("重试") }
            }
            is FeedDetailState.Success -> {
                val feed = state.feed
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The author name falls back to the username, and the display time to the raw
                    // createdAt string, when the server sends none.
                    Text(
                        "${feed.authorName ?: feed.authorUsername} · ${feed.createdAtDisplay ?: feed.createdAt}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text("专业类别：${feed.professionalCategoryName ?: "未分类"}", style = MaterialTheme.typography.bodySmall)
                    Text(feed.content, style = MaterialTheme.typography.bodyLarge)
                    feed.attachments?.forEach { Text("附件：${it.name}", style = MaterialTheme.typography.bodySmall) }
                    // The bracketed part is added only when a processor name exists; with
                    // processor 王工 and no display time the line reads 处理状态：已处理（王工 ）. Unknown
                    // status codes are shown as they are.
                    Text("处理状态：${processStatusLabel(feed.processStatus)}" + (feed.processedByName?.let { "（$it ${feed.processedAtDisplay ?: ""}）" } ?: ""))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Toggle target: pending becomes processed, and any other status, known or
                        // not, becomes pending; the button label names that target.
                        val next = if (feed.processStatus == "pending") "processed" else "pending"
                        OutlinedButton(onClick = { viewModel.updateFeedProcessStatus(feed.id, next) }) {
                            Text("标记为${processStatusLabel(next)}")
                        }
                        // The action receives the editor flag, and the editor card below shows
                        // while that flag is true.
                        Button(onClick = ShowReplyEditorAction(showReplyEditor)) { Text("回复") }
                    }
                    if (showReplyEditor.value) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            // FeedDetailScreenCardContent returns the card body as a function,
                            // which is applied at once to the card's ColumnScope. The trailing
                            // lambda gives the editor a way to launch the picker for images only.
                            FeedDetailScreenCardContent(
                                replyContent, webViewRef, showReplyEditor, coroutineScope, viewModel, feed
                            ) { imagePicker.launch("image/*") }(this)
                        }
                    }
                    // The count comes from the server's replyCount, not from the size of the
                    // replies list; when that list is null no reply cards are shown.
                    Text("回复（${feed.replyCount}）", style = MaterialTheme.typography.titleMedium)
                    feed.replies?.forEach { reply ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    "${reply.authorName ?: reply.authorUsername} · ${reply.createdAtDisplay ?: reply.createdAt}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // Replies are rendered as HTML through HtmlContent rather than as
                                // plain text.
                                HtmlContent(reply.content)
                            }
                        }
                    }
                }
            }
        }
    }

    if (showDeleteDialog.value) {
        // Confirming closes the dialog and asks the view model to delete this feed. Leaving the
        // screen is handled by the list-state effect above, not here.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除动态") },
            text = { Text("确定删除这条动态吗？") },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog.value = false; viewModel.deleteFeed(feedId) }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
        )
    }
}

/**
 * 处理状态的显示文字：pending 为待处理，processed 为已处理
 */
internal fun processStatusLabel(status: String) = when (status) {
    "pending" -> "待处理"
    "processed" -> "已处理"
    else -> status
}
