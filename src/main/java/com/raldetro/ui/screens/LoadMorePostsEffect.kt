/*
 * Suspending effect that fetches the next page of posts and appends it to the loaded ones, holding
 * isLoadingMore true meanwhile so the last list item does not launch another load.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.viewmodel.ForumPostsState
import com.raldetro.viewmodel.ForumViewModel
import kotlinx.coroutines.CoroutineScope

class LoadMorePostsEffect(
    private val viewModel: ForumViewModel,
    private val state: ForumPostsState,
    private val pageSize: Int,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val searchQuery: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isLoadingMore.value = true
        // Advance to the next page and append its posts to the current ones
        currentPage.value = currentPage.value + 1
        // The page is bumped before the call, so from page 2 it requests page 3; a blank query is
        // sent as null.
        viewModel.loadMorePosts(
            currentPosts = (state as ForumPostsState.Success).posts,
            search = if (searchQuery.value.isBlank()) null else searchQuery.value,
            page = currentPage.value,
            pageSize = pageSize,
        )
        isLoadingMore.value = false
    }
}
