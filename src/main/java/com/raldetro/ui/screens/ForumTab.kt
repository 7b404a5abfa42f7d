/*
 * Shows the forum tab: it builds an API service and a ForumViewModel, asks for page 1 once, then
 * renders the view model's postsState flow as a spinner, an error with retry, an empty note or a
 * post list. The search field gets the query and page holders plus one page size. The list builder
 * gets those same holders and the loading-more flag, so search, retry and paging all work on one
 * shared paging state. The floating button opens post creation through a navigation action.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.ForumPostItem
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ForumPostsState
import com.raldetro.viewmodel.ForumViewModel

/**
 * 论坛标签页：按标题搜索、滚动到底部加载下一页、发帖、打开帖子详情
 */
@Composable
internal fun ForumTab(navController: NavController) {
    // The preferences manager and the API service built from it are remembered, so recomposition
    // reuses them instead of building a new client on every pass.
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel() returns the instance already stored for this owner when there is one, so the
    // initializer and the apiService it captures are used only when the view model is first
    // created.
    val viewModel: ForumViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ForumViewModel(apiService) }
        }
    )
    val postsState by viewModel.postsState.collectAsState()
    // The page size of 20 is passed to the first load, the search field and the list builder, so a
    // page number means the same slice of posts everywhere.
    val pageSize = 20
    // Plain remember keeps these holders across recompositions only; they start over at "", 1 and
    // false whenever this tab enters composition again.
    val searchQuery = remember { mutableStateOf("") }
    val currentPage = remember { mutableStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // Keyed on Unit, the effect runs once each time the tab enters composition and requests page 1
    // without a query, matching the empty search field.
    LaunchedEffect(Unit) {
        viewModel.getPosts(page = 1, pageSize = pageSize)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            SearchFieldContent(
                searchQuery, viewModel, pageSize, currentPage,
                label = { Text("搜索帖子标题") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                clearIcon = { Icon(Icons.Default.Clear, contentDescription = "清除") }
            )
            // postsState is a delegated property, so it is copied into a local val first; only
            // then can each branch smart-cast it.
            when (val state = postsState) {
                is ForumPostsState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is ForumPostsState.Error -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // the retry loads the first page for the query in the field: the list starts over from it
                    Button(onClick = { currentPage.value = 1; RetryPostsLoad(viewModel, searchQuery.value)() }) { Text("重试") }
                }
                is ForumPostsState.Success -> if (state.posts.isEmpty()) {
                    Text("暂无帖子", modifier = Modifier.padding(16.dp))
                } else {
                    // ForumPostsListContent builds the rows from the loaded state and the shared
                    // paging holders; the trailing lambda hands it a centered spinner row to go
                    // with the loading-more flag.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = ForumPostsListContent(
                            state, navController, isLoadingMore, viewModel, pageSize, currentPage, searchQuery
                        ) {
                            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    )
                }
                else -> {}
            }
        }
        FloatingActionButton(
            onClick = NavigateToCreateForumPost(navController),
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = "发布帖子")
        }
    }
}

/**
 * 帖子卡片：标题、作者、正文摘要（富文本转为纯文本）与浏览、回复数
 */
@Composable
internal fun ForumPostCard(post: ForumPostItem, onClick: () -> Unit) {
    // clickable comes after the horizontal padding, so taps in that 16dp margin do not open the
    // post.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(post.title, style = MaterialTheme.typography.titleMedium)
            // fromHtml parses the body as HTML, turning tags into styles and entities into
            // characters; the result is cut to two lines with an ellipsis.
            Text(
                AnnotatedString.fromHtml(post.content),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // The author falls back from name to username to an empty string: with authorName
            // null, authorUsername "li", 12 views and 3 replies the line reads "li · 浏览 12 · 回复
            // 3"; with both names null it begins with " · ".
            Text(
                "${post.authorName ?: post.authorUsername ?: ""} · 浏览 ${post.viewCount} · 回复 ${post.replyCount}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
