/*
 * Lists feed posts filtered either by the user's own profession or by one chosen professional
 * category. It also offers a form to publish a post with a category and file attachments. A
 * FeedViewModel supplies three state flows: the list, the create result, and the professional
 * categories that feed both the filter chips and the category picker dialog. The chosen filter
 * lives in local state, and every reload goes through loadFeeds, so the first load, chip taps and
 * the reload after publishing follow the same rule. Form fields and picked attachments stay in
 * local state until a publish succeeds and clears them.
 */
package com.raldetro.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.FeedItem
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateFeedState
import com.raldetro.viewmodel.FeedViewModel
import com.raldetro.viewmodel.FeedsState
import com.raldetro.viewmodel.ProfessionalCategoriesState
import java.io.File

/**
 * 动态标签页：按我的专业或所选专业类别列出动态，发布带专业类别和附件的动态，打开动态详情
 */
@Composable
internal fun FeedsTab(navController: NavController) {
    val context = LocalContext.current
    // Remembered without keys, so one API service is built each time this tab enters composition
    // and is kept across recompositions.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // viewModel() returns the instance stored for the current ViewModelStoreOwner, so the factory
    // runs only if there is none yet.
    val viewModel: FeedViewModel = viewModel(
        factory = viewModelFactory {
            initializer { FeedViewModel(apiService) }
        }
    )
    val feedsState by viewModel.feedsState.collectAsState()
    val createFeedState by viewModel.createFeedState.collectAsState()
    val categoriesState by viewModel.professionalCategoriesState.collectAsState()
    // Empty until loading the categories succeeds; before that, the chip row holds only 我的专业 and
    // the picker dialog lists nothing.
    val categories = (categoriesState as? ProfessionalCategoriesState.Success)?.categories.orEmpty()
    // 列表筛选：null 表示按我的专业
    val filterCategoryId = remember { mutableStateOf<Int?>(null) }
    val showCreateForm = remember { mutableStateOf(false) }
    val showProfessionalCategoryDialog = remember { mutableStateOf(false) }
    // The category chosen for the post being written, kept apart from the list filter above; null
    // means none is chosen.
    val selectedProfessionalCategoryId = remember { mutableStateOf<Int?>(null) }
    val content = remember { mutableStateOf("") }
    // A snapshot list, so adding a picked file recomposes the form and shows the file's name.
    val attachments = remember { mutableStateListOf<File>() }
    // A cancelled pick returns null and adds nothing; otherwise the content is first copied to a
    // cache file, so the form holds File objects.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { attachments.add(copyToCacheFile(context, it)) }
    }
    // A null id asks for the user's own profession, while any id turns that off and filters by
    // that category. For example, null gives (null, true) and 5 gives (5, false).
    val loadFeeds = { id: Int? -> viewModel.getFeeds(professionalCategoryId = id, filterByMyProfession = id == null) }

    // Runs once on entry, requesting both the categories and the list, the latter with the current
    // filter.
    LaunchedEffect(Unit) {
        viewModel.getProfessionalCategories()
        loadFeeds(filterCategoryId.value)
    }

    LaunchedEffect(createFeedState) {
        // After a successful publish the form is hidden and emptied, including the chosen category
        // and attachments. The list then reloads with the current filter so the new post can
        // appear. An Error leaves everything in place, so its message shows in the form.
        if (createFeedState is CreateFeedState.Success) {
            viewModel.resetCreateFeedState()
            showCreateForm.value = false
            content.value = ""
            selectedProfessionalCategoryId.value = null
            attachments.clear()
            loadFeeds(filterCategoryId.value)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            LazyRow(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // Selected when no category filter is set; tapping it clears the filter and
                    // reloads by the user's own profession.
                    FilterChip(
                        selected = filterCategoryId.value == null,
                        onClick = { filterCategoryId.value = null; loadFeeds(null) },
                        label = { Text("我的专业") }
                    )
                }
                // Rows are keyed by category id. A tap both records the category as the filter and
                // reloads with it, so the selected chip and the list stay in step.
                items(categories, key = { it.id }) { category ->
                    FilterChip(
                        selected = filterCategoryId.value == category.id,
                        onClick = { filterCategoryId.value = category.id; loadFeeds(category.id) },
                        label = { Text(category.name) }
                    )
                }
            }
            // 发布动态的表单，点击右下角按钮后显示在列表上方
            if (showCreateForm.value) {
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("发布动态", style = MaterialTheme.typography.titleMedium)
                        OutlinedTextField(
                            value = content.value,
                            onValueChange = { content.value = it },
                            label = { Text("动态内容") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        TextButton(onClick = { showProfessionalCategoryDialog.value = true }) {
                            // Shows the chosen category's name, or the prompt when none is chosen
                            // or its id is not among the loaded categories.
                            Text(categories.find { it.id == selectedProfessionalCategoryId.value }?.name ?: "选择专业类别")
                        }
                        attachments.forEach { Text(it.name, style = MaterialTheme.typography.bodySmall) }
                        TextButton(onClick = { attachmentPicker.launch("*/*") }) { Text("添加附件") }
                        (createFeedState as? CreateFeedState.Error)?.let {
                            Text(it.message, color = MaterialTheme.colorScheme.error)
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // Cancel only hides the form; the typed text and attachments stay and
                            // reappear when it is opened again.
                            TextButton(onClick = { showCreateForm.value = false }) { Text("取消") }
                            // The content is trimmed before sending, and the file list is copied
                            // with toList(). The button is enabled only for non-blank content and
                            // is disabled while a create is loading.
                            TextButton(
                                onClick = {
                                    viewModel.createFeed(
                                        content = content.value.trim(),
                                        professionalCategoryId = selectedProfessionalCategoryId.value,
                                        attachmentFiles = attachments.toList()
                                    )
                                },
                                enabled = content.value.isNotBlank() && createFeedState !is CreateFeedState.Loading
                            ) { Text("发布") }
                        }
                    }
                }
            }
            // Loading fills the area with a spinner, and an error shows its message with no retry
            // button, so reloading takes a chip tap or a publish. Any other state shows nothing.
            when (val state = feedsState) {
                is FeedsState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is FeedsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                is FeedsState.Success -> if (state.feeds.isEmpty()) {
                    Text("暂无动态", modifier = Modifier.padding(16.dp))
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed by feed id; a tap opens the detail route, for example
                        // feed_detail/12 for feed 12.
                        items(state.feeds, key = { it.id }) { feed ->
                            FeedCard(feed) { navController.navigate("feed_detail/${feed.id}") }
                        }
                    }
                }
                else -> {}
            }
        }
        // Placed in the Box over the column and aligned to the bottom end, so it floats above the
        // list.
        FloatingActionButton(
            onClick = { showCreateForm.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = "发布动态")
        }
    }

    // The picker lists the loaded categories as radio rows, where the whole row and its radio
    // share one select action built for that category.
    if (showProfessionalCategoryDialog.value) {
        // Confirming and dismissing run the same hide action, so the two differ only in label.
        // Neither writes selectedProfessionalCategoryId; only the select action receives it.
        AlertDialog(
            onDismissRequest = HideProfessionalCategoryDialog(showProfessionalCategoryDialog),
            title = { Text("选择专业类别") },
            text = {
                Column {
                    categories.forEach { category ->
                        val select = SelectProfessionalCategory(category, selectedProfessionalCategoryId)
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = select),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = selectedProfessionalCategoryId.value == category.id, onClick = select)
                            Text(category.name)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = HideProfessionalCategoryDialog(showProfessionalCategoryDialog)) { Text("确定") }
            }
        )
    }
}

/**
 * 动态卡片：作者、专业类别、内容摘要、处理状态与回复数
 */
@Composable
private fun FeedCard(feed: FeedItem, onClick: () -> Unit) {
    // The whole card is clickable and runs the given onClick.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${feed.authorName ?: feed.authorUsername} · ${feed.createdAtDisplay ?: feed.createdAt}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The content is cut to three lines with an ellipsis; the detail screen shows the full
            // text.
            Text(feed.content, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // Footer example: with no category, status processed and 4 replies, it reads 未分类 · 已处理
            // · 回复 4.
            Text(
                "${feed.professionalCategoryName ?: "未分类"} · ${processStatusLabel(feed.processStatus)} · 回复 ${feed.replyCount}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
