/*
 * Reply composer for the post given by postId: a RichTextEditor body with a send action in the top
 * bar that calls ForumViewModel.createReply. Picked images go through copyToCacheFile and
 * uploadImageAndInsert together with the editor's WebView. When the reply state turns Success, it
 * is reset and the screen pops back to the post.
 */
package com.raldetro.ui.screens

import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.ui.components.RichTextEditor
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateForumReplyState
import com.raldetro.viewmodel.ForumViewModel
import kotlinx.coroutines.launch

/**
 * 回复帖子：富文本回复内容，图片先上传再插入
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateForumReplyScreen(navController: NavController, postId: Int) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val viewModel: ForumViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ForumViewModel(apiService) }
        }
    )
    val createReplyState by viewModel.createReplyState.collectAsState()
    var content by remember { mutableStateOf("") }
    // Null until the editor calls onWebViewReady.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Tied to this screen's composition, so a pending upload is cancelled if the user leaves the
    // screen.
    val coroutineScope = rememberCoroutineScope()
    // A cancelled picker yields a null uri, which is ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { coroutineScope.launch { uploadImageAndInsert(viewModel, copyToCacheFile(context, it), webViewRef) } }
    }

    // The reset runs before popBackStack, so the Success is handled only once.
    LaunchedEffect(createReplyState) {
        if (createReplyState is CreateForumReplyState.Success) {
            viewModel.resetCreateReplyState()
            navController.popBackStack()
        }
    }

    // Send is enabled only for a non-blank body while no reply is being sent. The postId from the
    // route selects the post being answered.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("回复帖子") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    TextButton(
                        onClick = { viewModel.createReply(postId, content) },
                        enabled = content.isNotBlank() && createReplyState !is CreateForumReplyState.Loading
                    ) { Text("发送") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            (createReplyState as? CreateForumReplyState.Error)?.let {
                // Shows why the last send failed. The message stays until the reply state changes.
                Text(it.message, color = MaterialTheme.colorScheme.error)
            }
            // Every edit updates content, which both enables Send and is the exact text sent.
            RichTextEditor(
                content = content,
                onContentChange = { content = it },
                onImageInsert = { imagePicker.launch("image/*") },
                onWebViewReady = { webViewRef.value = it }
            )
        }
    }
}
