/*
 * New-post screen with a title field and a RichTextEditor for the body, plus a publish action in
 * the top bar. The editor hands over its WebView and asks for images. A picked image is copied
 * with copyToCacheFile, then passed with that WebView holder to uploadImageAndInsert in a
 * coroutine. ForumViewModel.createPost sends the post; on Success the state is reset and the
 * screen pops back.
 */
package com.raldetro.ui.screens

import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import com.raldetro.viewmodel.CreateForumPostState
import com.raldetro.viewmodel.ForumViewModel
import kotlinx.coroutines.launch

/**
 * 发布帖子：标题 + 富文本正文，编辑器中的图片先上传再插入
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateForumPostScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val viewModel: ForumViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ForumViewModel(apiService) }
        }
    )
    val createPostState by viewModel.createPostState.collectAsState()
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Holds the editor's WebView once onWebViewReady fires; it is null before that.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Upload coroutines run in this scope, so they are cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // GetContent returns a null uri when the picker is cancelled; in that case nothing is copied
    // or uploaded.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { coroutineScope.launch { uploadImageAndInsert(viewModel, copyToCacheFile(context, it), webViewRef) } }
    }

    // The reset runs before popBackStack, so the Success is handled once and the effect cannot pop
    // a second time.
    LaunchedEffect(createPostState) {
        if (createPostState is CreateForumPostState.Success) {
            viewModel.resetCreatePostState()
            navController.popBackStack()
        }
    }

    // Publish is enabled only when the title and body are both non-blank and no request is in
    // flight. The title is trimmed, while the body is sent exactly as the editor produced it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发布帖子") },
                navigationIcon = { BackIconButton(navController).Content() },
                actions = {
                    TextButton(
                        onClick = { viewModel.createPost(title.trim(), content) },
                        enabled = title.isNotBlank() && content.isNotBlank() && createPostState !is CreateForumPostState.Loading
                    ) { Text("发布") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("标题") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            (createPostState as? CreateForumPostState.Error)?.let {
                Text(it.message, color = MaterialTheme.colorScheme.error)
            }
            RichTextEditor(
                content = content,
                onContentChange = { content = it },
                onImageInsert = { imagePicker.launch("image/*") },
                onWebViewReady = { webViewRef.value = it }
            )
        }
    }
}
